/*
 * Holds the platform's branding, contact and tax details as one serializable value, with defaults
 * so that a partial payload still decodes.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionPlatformInfo(
    @SerialName("appName") val appName: String = "Platform",
    val currency: String = "NPR",
    @SerialName("isVatRegistered") val isVatRegistered: Boolean = false,
    @SerialName("primaryColor") val primaryColor: String = "#1A2340",
    @SerialName("supportEmail") val supportEmail: String? = null,
    @SerialName("supportPhone") val supportPhone: String? = null,
    @SerialName("websiteUrl") val websiteUrl: String? = null,
    @SerialName("appLogo") val appLogo: String? = null,
    @SerialName("companyName") val companyName: String? = null,
    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    @SerialName("taxId") val taxId: String? = null,
    val vatNumber: String? = null
)
