package com.velsazo.argon2kt

/** Argon2 error codes, numbered as the Argon2 reference library numbers them, with its messages. */
enum class Argon2ErrorCode(val code: Int, val message: String) {
    OUTPUT_TOO_SHORT(-2, "Output is too short"),
    SALT_TOO_SHORT(-6, "Salt is too short"),
    TIME_TOO_SMALL(-12, "Time cost is too small"),
    MEMORY_TOO_LITTLE(-14, "Memory cost is too small"),
    LANES_TOO_FEW(-16, "Too few lanes");

    companion object {
        fun messageOf(code: Int): String = entries.firstOrNull { it.code == code }?.message ?: "Unknown error code"
    }
}
