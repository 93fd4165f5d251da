/*
 * Serializable connectivity state whose two fields are both nullable.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusConnectivityInfo(

    val isConnected: Boolean?,
    val meteredStatus: String?

)
