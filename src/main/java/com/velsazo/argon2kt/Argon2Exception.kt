package com.velsazo.argon2kt

class Argon2Exception(errorMessage: String) : RuntimeException(errorMessage) {
    companion object {
        fun fromErrorCode(errorCode: Int): Argon2Exception {
            val errorDescription = Argon2ErrorCode.messageOf(errorCode)
            // For error code 25 the message reads "<description> (25)".
            return Argon2Exception("$errorDescription ($errorCode)")
        }
    }
}
