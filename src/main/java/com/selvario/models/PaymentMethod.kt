/*
 * Ties each payment method to a lowercase code for lookup by code.
 */
package com.selvario.models

enum class PaymentMethod(val code: String) {
    E_SEWA("esewa"),
    FREE("free"),
    WHATSAPP("whatsapp"),
    CALL("call"),
    KHALTI("khalti"),
    APPLE("apple"),
    MANUAL("manual");

    companion object {
        /**
         * Null or unknown codes return null; the comparison is case-sensitive.
         */
        fun fromCode(code: String?): PaymentMethod? = entries.firstOrNull { it.code == code }
    }
}
