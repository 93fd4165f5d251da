/*
 * Lists item kinds, each paired with a label equal to its own name, and maps a label back to its
 * kind.
 */
package com.selvario.models

enum class HomeItemType(val label: String) {
    ZOOM("ZOOM"),
    BANNER("BANNER"),
    CATEGORY("CATEGORY"),
    NOTICE("NOTICE"),
    VIDEO("VIDEO"),
    CONTINUE_VIDEO("CONTINUE_VIDEO"),
    CONTINUE_NOTE("CONTINUE_NOTE"),
    DIRECT_PLAY_VIDEO("DIRECT_PLAY_VIDEO"),
    SHORTS("SHORTS"),
    NOTE("NOTE"),
    MCQ("MCQ"),
    TEST("TEST"),
    SUCCESS_STORIES("SUCCESS_STORIES"),
    LIVE_NOTICE("LIVE_NOTICE"),
    COURSE("COURSE"),
    LIVE_TEST("LIVE_TEST"),
    ANALYTICS("ANALYTICS");

    companion object {
        /**
         * The match is exact and case-sensitive, so "VIDEO" gives VIDEO while "video", null or an
         * unknown label gives null.
         */
        fun fromValue(value: String?): HomeItemType? = entries.find { it.label == value }
    }
}
