/*
 * Maps section type strings to the sections of a course detail page; each value equals its
 * constant name except RELATED_COURSES.
 */
package com.selvario.models

enum class CourseDetailSection(val value: String) {
    THUMBNAIL("THUMBNAIL"),
    TITLE("TITLE"),
    INSTRUCTOR_CARD("INSTRUCTOR_CARD"),
    INSTRUCTOR_DETAIL("INSTRUCTOR_DETAIL"),
    DESCRIPTION("DESCRIPTION"),
    PRICING("PRICING"),
    CHAPTERS("CHAPTERS"),
    STATS("STATS"),
    FEATURES("FEATURES"),
    FEATURE_WITH_DESC("FEATURE_WITH_DESC"),
    REVIEWS("REVIEWS"),
    /**
     * RELATED_COURSES is matched by the string COURSE, so fromValue("COURSE") returns
     * RELATED_COURSES.
     */
    RELATED_COURSES("COURSE"),
    COURSES_LIST("COURSES_LIST"),
    FAQ("FAQ"),
    CERTIFICATE("CERTIFICATE"),
    SAVINGS("SAVINGS"),
    SPACING("SPACING");

    companion object {
        /**
         * Exact, case-sensitive match: fromValue("faq"), unknown strings and null all return null.
         */
        fun fromValue(v: String?): CourseDetailSection? =
            entries.find { it.value == v }
    }
}
