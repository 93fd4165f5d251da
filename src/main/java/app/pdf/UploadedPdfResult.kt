/*
 * Pairs an uploaded PDF's file URL with its remarks text.
 */
package app.pdf

data class UploadedPdfResult(
    val fileUrl: String,
    val remarks: String
)
