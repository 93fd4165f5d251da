/*
 * Decides whether a URL is accepted, reading its scheme and authority with one regex. blob, data
 * and about URLs pass outright. https URLs pass when their host equals the loaded host, or is or
 * lies under a listed domain. Anything else fails. extractHost is public and also accepts http.
 */
package app.zoom

object ZoomUrls {

    /** True when [url] points into Zoom's web-client path. */
    fun isZoomWebLeft(url: String): Boolean = url.contains("/zoom-web/left")

    private val hostPattern = Regex("""^([a-zA-Z][a-zA-Z0-9+.\-]*):(?://([^/?#]*))?""")

    /** Extract the lowercased, colon-less host from [url], or null if absent. */
    fun extractHost(url: String): String? {
        val match = hostPattern.find(url) ?: return null
        val scheme = match.groupValues[1].lowercase()
        val authority = match.groupValues[2]
        if (scheme != "https" && scheme != "http") return null
        // Rejects authorities that contain user info or a bracketed IPv6 literal;
        // "Host.Zoom.US.:443" becomes "host.zoom.us".
        if (authority.isEmpty() || authority.contains('@') || authority.startsWith("[")) return null
        return authority.substringBefore(':').lowercase().trimEnd('.')
    }

    fun isTrustedUrl(url: String, loadedHost: String?): Boolean {
        val match = hostPattern.find(url) ?: return false
        val scheme = match.groupValues[1].lowercase()
        when (scheme) {
            "blob", "data", "about" -> return true
            "https" -> Unit
            else -> return false
        }
        val host = extractHost(url) ?: return false
        if (loadedHost != null && host == loadedHost.lowercase()) return true
        // A match needs a dot boundary, so "us02web.zoom.us" passes but "notzoom.us" fails.
        return zoomDomains.any { host == it || host.endsWith(".$it") }
    }

    // MARK: - Private

    private val zoomDomains = listOf(
        "zoom.us",
        "zoom.com",
        "zoomgov.com",
    )
}
