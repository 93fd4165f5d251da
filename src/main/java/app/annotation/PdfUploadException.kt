/*
 * Thrown by uploadPdf on a non-success status; the message includes the numeric HTTP code.
 */
package app.annotation

import io.ktor.http.HttpStatusCode

class PdfUploadException(private val statusCode: HttpStatusCode) : Exception("Failed to upload annotated PDF: HTTP ${statusCode.value}")
