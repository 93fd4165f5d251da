package app.annotation

import app.pdf.UploadedPdfResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlin.random.Random

/**
 * Thin networking layer for downloading remote PDFs and uploading annotated versions back to the server.
 */
class PdfClient(
    private val client: HttpClient,
    private val uploadEndpoint: String = "/api/v1/annotations/upload"
) {

    /**
     * Downloads a PDF from [url] with the given [headers] and returns its bytes; an empty body is a failure.
     */
    suspend fun downloadPdf(url: String, headers: Map<String, String>): Result<ByteArray> = try {
        val resp = client.get(url) {
            headers.forEach { (k, v) -> header(k, v) }
        }
        if (!resp.status.isSuccess()) {
            // Non-success statuses fail here, before the body is read.
            throw PdfDownloadException(resp.status)
        }
        val response = resp.body<ByteArray>()
        // A successful status with a zero-length body still fails, so callers never get an empty
        // PDF.
        if (response.isEmpty()) {
            throw IllegalStateException("Downloaded PDF is empty")
        }
        Result.success(response)
    } catch (e: Exception) {
        // Every failure, including HTTP status and empty body, reaches callers only as
        // Result.failure.
        Result.failure(e)
    }

    /**
     * Uploads an annotated PDF with mandatory remarks.
     */
    suspend fun uploadPdf(
        sourceUrl: String?,
        bytes: ByteArray,
        remarks: String,
        fileName: String = "annotated_${Random.nextInt(100000, 999999)}.pdf"
    ): Result<UploadedPdfResult> = try {
        val resp = client.submitFormWithBinaryData(
            uploadEndpoint,
            formData {
                // Always sent, even when remarks is an empty string.
                append("remarks", remarks)
                // Only sent when a source URL is known.
                sourceUrl?.let { append("sourceUrl", it) }
                append(
                    "file",
                    bytes,
                    Headers.build {
                        append(HttpHeaders.ContentType, "application/pdf")
                        // The default name carries a random number from 100000 to 999998, since
                        // nextInt's upper bound is exclusive.
                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                    }
                )
            }
        )
        if (!resp.status.isSuccess()) {
            throw PdfUploadException(resp.status)
        } else {
            // A success response without Location still succeeds, with an empty fileUrl.
            val locationHeader = resp.headers["Location"]
            // The uploaded file's id comes from the Location header.
            Result.success(
                UploadedPdfResult(
                    fileUrl = locationHeader.orEmpty(),
                    remarks = remarks
                )
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
