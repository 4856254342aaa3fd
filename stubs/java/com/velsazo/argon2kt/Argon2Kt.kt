// Stand-in for argon2kt, whose Argon2 is a native library built for Android devices only: the
// derivation is handed on to BouncyCastle's Argon2 (version 1.3), after the checks of the Argon2
// reference library, which throw b_2 with its error codes.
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
            hashLengthInBytes < 4 -> a_2.OUTPUT_TOO_SHORT
            salt.size < 8 -> a_2.SALT_TOO_SHORT
            mCostInKibibyte < 8 || mCostInKibibyte < 8 * parallelism -> a_2.MEMORY_TOO_LITTLE
            tCostInIterations < 1 -> a_2.TIME_TOO_SMALL
            parallelism < 1 -> a_2.LANES_TOO_FEW
            else -> null
        }
        if (error != null) throw b_2.a(error.code)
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
