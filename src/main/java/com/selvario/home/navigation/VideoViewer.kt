/*
 * Serializable data pairing a title with an itemId; both are required and neither has a default.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class VideoViewer(val title: String, val itemId: String)
