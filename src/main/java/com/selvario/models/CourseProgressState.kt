/*
 * Parses progress strings but falls back to UNKNOWN, never null: fromValue("done") and
 * fromValue(null) both give UNKNOWN.
 */
package com.selvario.models

enum class CourseProgressState(val value: String) {
    IN_PROGRESS("in_progress"),
    COMPLETED("completed"),
    UNKNOWN("unknown");

    companion object {
        fun fromValue(v: String?): CourseProgressState =
            entries.firstOrNull { it.value == v } ?: UNKNOWN
    }
}
