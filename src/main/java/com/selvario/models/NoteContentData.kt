/*
 * Decodes note content from one-letter JSON keys; every property defaults to null, so any key may
 * be absent.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * tertiaryText reads key "t" and sixthText reads key "v"; every other property has the same name
 * as its key.
 */
@Serializable
data class NoteContentData(
    @SerialName("b")
    val b: String? = null,
    @SerialName("r")
    val r: String? = null,
    @SerialName("s")
    val s: List<Long>? = null,
    @SerialName("t")
    val tertiaryText: String? = null,
    @SerialName("u")
    val u: String? = null,
    @SerialName("v")
    val sixthText: String? = null,
    @SerialName("e")
    val e: String? = null,
    @SerialName("w")
    val w: List<Long>? = null,
    @SerialName("x")
    val x: String? = null,
    @SerialName("z")
    val z: String? = null
)
