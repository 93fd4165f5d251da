/*
 * Converts a signature response into SessionInfo, turning missing text fields into empty strings.
 */
package com.selvario.models

import app.livesession.SessionInfo

fun ZoomSignatureResponse.toSessionInfo(): SessionInfo {
    // openUrl keeps its null; a null alternativeWay becomes false.
    return SessionInfo(
        signature = signature ?: "",
        meetingId = meetingId ?: "",
        meetingPassword = meetingPassword ?: "",
        openUrl = redirectUrl,
        alternativeWay = alternativeWay == true,
        userFullName = userDetail?.name ?: "",
        userPhone = userDetail?.phone ?: "",
        userEmail = userDetail?.email ?: "",
        userId = userDetail?.id ?: ""
    )
}
