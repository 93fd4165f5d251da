/*
 * Serializable organization names, image references and contact details; each field is nullable
 * and defaults to null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatusOrganization(
    val name: String? = null,
    val appName: String? = null,
    val logo: String? = null,
    val favicon: String? = null,
    val websiteUrl: String? = null,
    val supportEmail: String? = null,
    val supportPhone: String? = null
)
