/*
 * Maps lowercase product category strings to constants and returns null when none matches.
 */
package com.selvario.models

enum class ProductCategory(val value: String) {
    COURSE("course"), PACKAGE("package");

    companion object {
        fun fromValue(v: String?): ProductCategory? = entries.find { it.value == v }
    }
}
