package app.livesession

/**
 * What the UI needs to open a live class: the Zoom meeting data, its signature and the URL to open.
 */
data class SessionInfo(
    val signature: String,
    val meetingId: String,
    val meetingPassword: String,
    val openUrl: String?,
    val alternativeWay: Boolean,
    val userFullName: String,
    val userPhone: String,
    val userEmail: String,
    val userId: String,
)
