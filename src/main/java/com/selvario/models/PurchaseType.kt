/*
 * Ties purchase types to codes; fromCode returns null for null or unmatched codes,
 * case-sensitively.
 */
package com.selvario.models

enum class PurchaseType(val code: String) {
    ONE_TIME("one_time"),
    FREE("free");

    companion object {
        fun fromCode(code: String?): PurchaseType? = entries.firstOrNull { it.code == code }
    }
}
