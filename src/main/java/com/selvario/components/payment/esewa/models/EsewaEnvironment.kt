package com.selvario.components.payment.esewa.models

enum class EsewaEnvironment(private val host: String) {
    TEST("https://rc.esewa.com.np/"),
    LIVE("https://esewa.com.np/"),
    IR("https://ir.esewa.com.np/");

    /** The system property "esewa.base.url" points every environment at another host (a stand-in in runs and tests). */
    val baseUrl: String get() = System.getProperty("esewa.base.url") ?: host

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
