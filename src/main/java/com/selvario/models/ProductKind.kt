/*
 * Uses the same kinds as ProductCategory but with uppercase strings, so fromValue("course")
 * returns null.
 */
package com.selvario.models

enum class ProductKind(val value: String) {
    COURSE("COURSE"), PACKAGE("PACKAGE");

    companion object {
        fun fromValue(v: String?): ProductKind? = entries.find { it.value == v }
    }
}
