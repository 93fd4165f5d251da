/*
 * Thrown by downloadPdf on a non-success status; the message includes the numeric HTTP code.
 */
package app.annotation

import io.ktor.http.HttpStatusCode

class PdfDownloadException(private val statusCode: HttpStatusCode) : Exception("Failed to download PDF: HTTP ${statusCode.value}")
