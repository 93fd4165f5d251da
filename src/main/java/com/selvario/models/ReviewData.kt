/*
 * Serializable review record; all six fields are nullable and default to null when missing from
 * input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ReviewData(
    val id: String? = null,
    val userName: String? = null,
    val userImage: String? = null,
    val rating: Float? = null,
    val comment: String? = null,
    val date: String? = null
)
