/*
 * Optional video details; each field defaults to null, so any may be omitted.
 */
package com.selvario.models

data class VideoInfoData(
    val title: String? = null,
    val duration: String? = null,
    val thumbnail: String? = null,
    val caption: String? = null,
    val subCaption: String? = null,
)
