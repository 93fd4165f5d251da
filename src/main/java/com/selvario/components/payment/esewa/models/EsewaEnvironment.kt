package com.selvario.components.payment.esewa.models

enum class EsewaEnvironment(val baseUrl: String) {
    TEST("https://rc.esewa.com.np/"),
    LIVE("https://esewa.com.np/"),
    IR("https://ir.esewa.com.np/");

    companion object {
        // Unknown or missing names fall back to TEST
        fun fromString(s: String?): EsewaEnvironment {
            // Lowercasing makes matching case-insensitive; "dev" and "production" are aliases, and
            // null reaches TEST.
            return when (s?.lowercase()) {
                "ir" -> IR
                "dev", "test" -> TEST
                "live", "production" -> LIVE
                else -> TEST
            }
        }
    }
}
