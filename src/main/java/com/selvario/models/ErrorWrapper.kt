/*
 * Serializable error payload; every field defaults to null, so any may be absent when decoded.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The status field uses the serialized key stttt, not status.
 */
@Serializable
data class ErrorWrapper (
    @SerialName("stttt")
    val status:Int?=null,
    val title:String?=null,
    val message:String?=null,
    val data:ErrorDataResponse?=null
)
