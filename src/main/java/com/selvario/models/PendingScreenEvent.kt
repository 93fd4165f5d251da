/*
 * Records a screen visit's start time and session, plus optional course, video, note and package
 * ids.
 */
package com.selvario.models

data class PendingScreenEvent(
    val screen: AppScreen,
    val startEpochMs: Long,
    val sessionId: String,
    val courseId: String?,
    val videoId: String?,
    val noteId: String?,
    val packageId: String?
)
