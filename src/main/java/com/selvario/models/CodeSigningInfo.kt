package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any field,
 * filling it with empty or false.
 */
@Serializable
data class CodeSigningInfo(
    val bundleId: String = "",
    val teamId: String = "",
    val signingAuthority: String = "",
    val hardenedRuntimeEnabled: Boolean = false,
    val gatekeeperAccepted: Boolean = false,
    val notarized: Boolean = false,
    val spctlRawOutput: String = ""
)
