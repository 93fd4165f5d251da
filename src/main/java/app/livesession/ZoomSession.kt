/*
 * Immutable record of a meetingDbId and collectionId, plus a nullable reservationId.
 */
package app.livesession

internal data class ZoomSession(
    val meetingDbId: String,
    val collectionId: String,
    val reservationId: String?,
)
