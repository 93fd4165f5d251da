package com.selvario.models

enum class QuestionStatus(val label: String) {
    ANSWERED("answered"),
    SKIPPED("skipped"),
    NOT_VISITED("not_visited"),
    /**
     * fromLabel returns UNKNOWN for null or unmatched labels; matching is case-sensitive.
     */
    UNKNOWN("unknown");

    companion object {
        /** Returns the entry whose label equals [s], or UNKNOWN when none matches. */
        fun fromLabel(s: String?) = entries.firstOrNull { it.label == s } ?: UNKNOWN
    }
}
