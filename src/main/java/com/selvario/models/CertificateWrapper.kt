/*
 * Serializable certificate data; a missing title takes a fixed default text, the other fields
 * null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CertificateWrapper(
    val title: String? = "Certificate of Completion",
    val description: String? = null,
    val certificateImage: String? = null

)
