/*
 * Wraps a raw byte array, the form PdfViewerUiState holds a PDF in.
 */
package app.notes.pdf

class ByteContent(val bytes: ByteArray)
