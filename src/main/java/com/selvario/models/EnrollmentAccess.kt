/*
 * Holds serializable enrollment access data, where every field is optional and defaults to null
 * when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentAccess (
    private val status : String? = null,
    private val isAccessValid : Boolean? = null,
    private val expiryDate : String? = null,
    private val durationType : String? = null,
    val remainingDays : Int? = null,
    private val remainingAmount : Double? = null,
) {
    /**
     * Converted from the raw status string on every read rather than stored.
     */
    val accessStatus: AccountStatus
        get() = AccountStatus.fromValue(status)
}
