/*
 * Holds optional business contact details that ErrorData carries in its data field.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing JSON key decodes as null instead of failing.
 */
@Serializable
data class ErrorDataResponse(
    val appLink: String?  = null,
    val companyName: String? = null,
    val businessWebsite: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,
    val street: String? = null,
    val city: String? = null
)
