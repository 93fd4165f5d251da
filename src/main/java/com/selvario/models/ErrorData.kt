package com.selvario.models

import kotlinx.serialization.Serializable

// Error Response Data Models

@Serializable
data class ErrorData(
    val title: String? = null,
    val message: String? = null,
    val data: ErrorDataResponse? = null  // Contains app link
)
