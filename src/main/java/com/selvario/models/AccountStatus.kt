/*
 * Enumerates account states, each tied to its lowercase text label.
 */
package com.selvario.models

enum class AccountStatus(val label: String) {
    ACTIVE("active"),
    EXPIRED("expired"),
    PENDING("pending"),
    UNKNOWN("unknown");

    companion object {
        fun fromValue(value: String?): AccountStatus {
            // Null or unmatched text, including different casing, gives UNKNOWN.
            return entries.find { it.label == value } ?: UNKNOWN
        }
    }
}
