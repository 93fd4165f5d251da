/*
 * Response envelope around SubjectiveTestAccessData; nullable defaults let partial JSON decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveTestAccessResponse(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: SubjectiveTestAccessData? = null
)
