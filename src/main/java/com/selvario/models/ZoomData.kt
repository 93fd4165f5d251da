/*
 * Holds one meeting record decoded with kotlinx.serialization, including its id, password, titles,
 * schedule, instructor, faculty and paired light and dark display colours.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Some JSON keys differ from the property names, such as "mtId" for meetingId and
 * "allowStudentsToJoin" for isLive. Every property has a default, so a missing key decodes to
 * null, or to false for shouldShowInNepali and alternativeWay.
 */
@Serializable
data class ZoomData(
    @SerialName("_id") val id: String? = null,
    @SerialName("mtId") val meetingId: String? = null,
    @SerialName("mtpwd") val meetingPassword: String? = null,
    val topic: String? = null,
    val title: String? = null,
    val shouldShowInNepali: Boolean? =false,
    val alternativeWay: Boolean? =false,
    @SerialName("allowStudentsToJoin") val isLive: Boolean? = null,
    val instructor: String? = null,
    @SerialName("scheduledAt") val startTime: String? = null,
    val liveGradientColors: List<String>? = null,
    val infoBackgroundColor: String? = null,
    val infoDarkBackgroundColor: String? = null,
    val infoIconColor: String? = null,
    val infoDarkIconColor: String? = null,
    val infoTextColor: String? = null,
    val infoDarkTextColor: String? = null,
    val faculty:String? = null,
)
