/*
 * Runs desktop system actions and turns their failures into no-ops or a false result instead of
 * throwing. The WhatsApp and phone methods clean the number, build a URL and pass it to the
 * private openBrowser. openNetworkSettings starts an OS-specific process directly. saveToDownloads
 * writes on the IO dispatcher and returns whether the write happened.
 */
package app.platform

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop implementations of cross-platform system actions. Links (`https://wa.me/` chats,
 * `tel:` numbers) are handed to the desktop browse handler; files are written to the user's
 * Downloads folder.
 */
object SystemLinks {

    /**
     * On any OS other than Windows or macOS nothing is launched; errors from starting the process
     * are caught and dropped.
     */
    fun openNetworkSettings() {
        val osName = System.getProperty("os.name").lowercase()
        try {
            if (osName.contains("win")) {
                ProcessBuilder("cmd", "/c", "start", "ms-settings:network").start()
            } else if (osName.contains("mac") || osName.contains("darwin")) {
                ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.network").start()
            }
        } catch (e: Exception) {}
    }

    fun openWhatsAppChat(phone: String, text: String?) {
        // Drops every non-digit, so "+1 (555) 010" becomes "1555010"; a null text is sent as an
        // empty encoded string.
        val number = phone.filter { it.isDigit() }
        val body = text ?: ""
        openBrowser("https://wa.me/$number?text=${URLEncoder.encode(body, StandardCharsets.UTF_8.name())}")
    }

    fun dialPhone(phone: String) {
        // Keeps only digits and '+'.
        val number = phone.filter { it.isDigit() || it == '+' }
        openBrowser("tel:$number")
    }

    /**
     * Any exception inside the block, such as a failed write, yields false.
     */
    suspend fun saveToDownloads(bytes: ByteArray, name: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
            val base = dir.canonicalFile
            val target = File(base, name).canonicalFile
            // Canonical paths resolve ".." segments and links, so a name that resolves outside
            // Downloads, or to the folder itself, is refused with false before anything is
            // written.
            if (target == base || !target.toPath().startsWith(base.toPath())) return@runCatching false
            target.writeBytes(bytes)
            true
        }.getOrDefault(false)
    }

    /**
     * Does nothing when the desktop lacks browse support; a malformed URI or a browse error is
     * caught by runCatching.
     */
    private fun openBrowser(url: String) {
        runCatching {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            }
        }
    }
}
