/*
 * Serializable holder that carries notices as one pre-encoded JSON string, left unparsed here.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class NoticeList(
    val noticesJson: String,
)
