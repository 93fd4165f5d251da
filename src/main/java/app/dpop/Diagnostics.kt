package app.dpop

/**
 * Small pure helpers for the attestation failure-reporting path.
 */
object Diagnostics {
    /** A single-line description of a throwable and at most two of its causes,
     * e.g. "ConnectException:Connection refused|IOException:timeout", sanitized
     * and capped. Includes only class names and messages, never stack traces. */
    fun describeThrowable(e: Throwable): String {
        val parts = mutableListOf<String>()
        var current: Throwable? = e
        var depth = 0
        // The limit of 3 covers the throwable itself plus at most two causes.
        while (current != null && depth < 3) {
            val name = current::class.simpleName ?: "Error"
            val msg = current.message?.takeIf { it.isNotBlank() }
            parts.add(if (msg != null) "$name:$msg" else name)
            // A throwable whose cause is itself would otherwise repeat until the depth limit.
            current = current.cause?.takeIf { it != current }
            depth++
        }
        // The 160-character cap applies to the joined text, so later causes may be cut short.
        return sanitize(parts.joinToString("|"))
    }

    /** Replaces whitespace with '_', drops anything outside letters, digits and
     * ":._-|", and caps the result at 160 characters. */
    fun sanitize(s: String): String =
        s.map { if (it.isWhitespace()) '_' else it }
            .filter { it.isLetterOrDigit() || it in ":._-|" }
            .joinToString("")
            .take(160)

    /** Builds the attestation JSON for a failed attestation; `keyId` and
     * `attestationObject` are left empty and only the code is sanitized. */
    fun attestationJson(errorCode: String, type: String = "error"): String {
        // Quotes and backslashes are stripped here, so the code cannot end the JSON string early.
        val safeError = sanitize(errorCode)
        return """{"type":"$type","code":"$safeError","keyId":"","attestationObject":""}"""
    }

    /**
     * This checks only the first non-blank character and does not parse the text.
     */
    fun isJsonObject(s: String): Boolean = s.trimStart().startsWith("{")
}
