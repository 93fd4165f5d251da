/*
 * Carries product identity details as an immutable, serializable value in which every field may be
 * null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusProductInfo(
    val name: String?,
    val family: String?,
    val serialNumber: String?,
    val sku: String?,
    val uuid: String?,
    val version: String?,
    val vendorName: String?
)
