/*
 * Names four upload states: idle, uploading, success and error.
 */
package app.pdf

enum class UploadStatus { IDLE, UPLOADING, SUCCESS, ERROR }
