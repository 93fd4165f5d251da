/*
 * Holds the decoded signature payload; each field has a default, so absent JSON keys still decode.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * meetingId, meetingPassword and redirectUrl read the mtId, mtpwd and openUrl keys.
 */
@Serializable
data class ZoomSignatureResponse(
    val userDetail: UserDetail? = null,
    val meetingDbId: String? = null,
    val reservationId: String? = null,
    @SerialName("mtId")
    val meetingId: String? = null,
    @SerialName("mtpwd")
    val meetingPassword: String? = null,
    val signature: String? = null,
    @SerialName("openUrl")
    val redirectUrl: String? = null,
    var alternativeWay: Boolean? = false
)
