/*
 * Maps lowercase lesson block type strings to constants.
 */
package com.selvario.models

// ── Lesson System ─────────────────────────────────────────────────

enum class LessonBlockType(val value: String) {
    HEADING("heading"),
    VIDEO("video"),
    PDF("pdf"),
    DOCUMENT("document"),
    AUDIO("audio"),
    TEXT("text"),
    LINK("link"),
    QUIZ("quiz"),
    SUBJECTIVE("subjective"),
    ASSIGNMENT("assignment");

    companion object {
        /**
         * Case-sensitive match: "video" gives VIDEO, but "VIDEO" gives null, as does null.
         */
        fun fromValue(v: String?): LessonBlockType? =
            entries.find { it.value == v }
    }
}
