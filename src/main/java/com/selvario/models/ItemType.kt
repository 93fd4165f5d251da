/*
 * Maps item type strings to constants; each value equals its constant name except ZOOM_CLASS.
 */
package com.selvario.models

// ── Category & Course ─────────────────────────────────────────────

enum class ItemType(val value: String) {
    COURSE("COURSE"),
    LINK("LINK"),
    EXTERNAL_LINK("EXTERNAL_LINK"),
    VIDEO("VIDEO"),
    /**
     * ZOOM_CLASS is matched by the string ZOOM, not by ZOOM_CLASS.
     */
    ZOOM_CLASS("ZOOM"),
    LIVE_TEST("LIVE_TEST"),
    HIRING("HIRING"),
    TAKE_INFORMATION("TAKE_INFORMATION"),
    NOTICE("NOTICE"),
    DIRECT_DOWNLOAD("DIRECT_DOWNLOAD"),
    TEST("TEST"),
    PDF("PDF"),
    BUNDLE("BUNDLE"),
    OFFER_CATEGORY("OFFER_CATEGORY"),
    CATEGORY("CATEGORY");

    companion object {
        /**
         * Returns null for null or unknown strings, so callers must handle unrecognized item
         * types.
         */
        fun fromValue(v: String?): ItemType? =
            entries.find { it.value == v }
    }
}
