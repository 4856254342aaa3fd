// Stand-in for argon2kt, whose Argon2 is a native library built for Android devices only: the
// derivation is handed on to BouncyCastle's Argon2 (version 1.3), after the checks of the Argon2
// reference library, which throw Argon2Exception with its error codes.
package com.velsazo.argon2kt

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

enum class Argon2Mode(val type: Int) {
    ARGON2_ID(Argon2Parameters.ARGON2_id),
}

class Argon2KtResult(private val rawHash: ByteArray) {
    fun rawHashAsByteArray(): ByteArray = rawHash
}

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int,
        hashLengthInBytes: Int,
    ): Argon2KtResult {
        val error = when {
            hashLengthInBytes < 4 -> Argon2ErrorCode.OUTPUT_TOO_SHORT
            salt.size < 8 -> Argon2ErrorCode.SALT_TOO_SHORT
            mCostInKibibyte < 8 || mCostInKibibyte < 8 * parallelism -> Argon2ErrorCode.MEMORY_TOO_LITTLE
            tCostInIterations < 1 -> Argon2ErrorCode.TIME_TOO_SMALL
            parallelism < 1 -> Argon2ErrorCode.LANES_TOO_FEW
            else -> null
        }
        if (error != null) throw Argon2Exception.fromErrorCode(error.code)
        val parameters = Argon2Parameters.Builder(mode.type)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(tCostInIterations)
            .withMemoryAsKB(mCostInKibibyte)
            .withParallelism(parallelism)
            .build()
        val hash = ByteArray(hashLengthInBytes)
        Argon2BytesGenerator().apply { init(parameters) }.generateBytes(password, hash)
        return Argon2KtResult(hash)
    }
}
