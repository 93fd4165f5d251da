/*
 * Maps question kinds to their wire strings and back.
 */
package com.selvario.models

enum class QuestionType(val value: String) {
    MCQ_SINGLE("mcq_single"),
    MCQ_MULTIPLE("mcq_multiple"),
    FILL_BLANK("fill_blank"),
    UNKNOWN("unknown");

    companion object {
        fun fromValue(value: String): QuestionType {
            // Exact, case-sensitive match; any unrecognized string yields UNKNOWN rather than
            // throwing.
            return values().find { it.value == value } ?: UNKNOWN
        }
    }
}
