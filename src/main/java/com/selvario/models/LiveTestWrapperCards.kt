/*
 * Groups live test cards under one wrapper id; tests becomes an empty list when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LiveTestWrapperCards(
    val wrapperId: String,
    val tests: List<LiveTestCard> = emptyList()
)
