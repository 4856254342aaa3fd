package com.velsazo.argon2kt

class b_2(errorMessage: String) : RuntimeException(errorMessage) {
    companion object {
        fun a(errorCode: Int): b_2 {
            val errorDescription = a_2.h.a(errorCode)
            // For error code 25 the message reads "<description> (25)".
            return b_2("$errorDescription ($errorCode)")
        }
    }
}
