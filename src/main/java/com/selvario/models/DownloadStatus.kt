/*
 * Download states used by DownloadInfo.status, where NOT_DOWNLOADED is the default.
 */
package com.selvario.models

enum class DownloadStatus {
    NOT_DOWNLOADED,
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED
}
