/*
 * Serializable sound card details; decoding needs all three fields, since none has a default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SoundCardInfo(
    val name: String,
    val driverVersion: String,
    val codec: String
)
