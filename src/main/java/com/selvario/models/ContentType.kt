/*
 * Maps the type text of a chapter item to a ContentType.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/** The kind of a chapter item as the video viewer opens it: pdf and document items are notes. */
@Serializable
enum class ContentType {
    NOTE;

    companion object {
        /**
         * Only "pdf" or "document" gives NOTE; any other text, and null, gives null.
         */
        fun fromValue(value: String?): ContentType? = if (value == "pdf" || value == "document") NOTE else null
    }
}
