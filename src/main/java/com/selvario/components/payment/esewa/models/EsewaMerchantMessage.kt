/*
 * Holds optional success and error texts, each defaulting to null, so missing fields decode as
 * null; technicalSuccessMessage is private to Kotlin callers.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaMerchantMessage (
    private val technicalSuccessMessage: String? = null,
    val successMessage: String? = null,
    val technicalErrorMessage: String? = null,
    val errorMessage: String? = null
)
