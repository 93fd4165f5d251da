/*
 * Serializable reviewer details; every field is nullable and defaults to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ReviewerData(
    val name: String? = null,
    val caption: String? = null,
    val image: String? = null,
)
