/*
 * A serializable value pairing an attempt id with an order number.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AnswerDetail(
    val attemptId: String,
    val order: Int
)
