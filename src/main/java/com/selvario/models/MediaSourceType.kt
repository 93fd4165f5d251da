/*
 * Maps each media source kind to the short code string that identifies it.
 */
package com.selvario.models

enum class MediaSourceType(
    val value: String
) {
    YOUTUBE("y"),
    URL_MP4("u-m"),
    SARAL_STREAMING_MP4("ss-m"),
    SARAL_STREAMING_M3U8_NO_ENCRYPTION("ss-mu-n"),
    SARAL_STREAMING_M3U8_AES_ENCRYPTION("ss-mu-a"),
    DOWNLOADED("downloaded"),
    URL_M3U8_AES_ENCRYPTION("u-mu-a");

    companion object {
        /**
         * Does an exact, case-sensitive match on the code: "ss-m" gives SARAL_STREAMING_MP4, and
         * an unknown code gives null.
         */
        fun fromValue(value: String): MediaSourceType? {
            return entries.find { it.value == value }
        }
    }
}
