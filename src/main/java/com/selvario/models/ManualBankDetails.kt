/*
 * Serializable bank account record whose fields all default to null, so JSON lacking any key still
 * decodes.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualBankDetails(
    val bankName: String? = null,
    val branchName: String? = null,
    val accountNumber: String? = null,
    val accountHolderName: String? = null,
    val swiftCode: String? = null,
    val ifscCode: String? = null
)
