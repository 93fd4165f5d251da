package app.diagnostics

import com.selvario.models.CodeSignatureInfo
import java.io.File

/**
 * Checks the code signature of the app's own .app bundle.
 * If the bundle can't be found or the check fails, returns "unknown" status
 * instead of failing.
 */
object MacCodeSignatureChecker {

    /**
     * Never throws. A missing bundle or a failed check gives "unknown"; a check that returns false
     * gives "unsigned".
     */
    fun checkCodeSignature(): CodeSignatureInfo {
        val bundlePath = findOwnBundlePath()
        if (bundlePath == null) {
            logMessage("Could not determine own .app bundle path")
            return CodeSignatureInfo("unknown")
        }

        return try {
            val isValid = SecureEnclave.isCodeSignatureValid(bundlePath)
            if (isValid) {
                CodeSignatureInfo("valid", null, null)
            } else {
                CodeSignatureInfo("unsigned")
            }
        } catch (e: Exception) {
            logMessage("Code signature check failed entirely (treating as unknown, not blocking checkin): ${e.message}")
            CodeSignatureInfo("unknown")
        }
    }

    private fun findOwnBundlePath(): String? {
        val javaCommand = runCatching {
            // An empty command or an exception both mean there is no bundle path.
            ProcessHandle.current().info().command().orElse(null)
        }.getOrNull() ?: return null

        // Walk up from the current process's executable to find the .app bundle.
        var dir: File? = File(javaCommand).parentFile
        var depth = 0
        // At most five ancestors are checked. For .../X.app/Contents/MacOS/java, X.app is found at
        // the third step.
        while (dir != null && depth < 5) {
            if (dir.name.endsWith(".app")) {
                return dir.absolutePath
            }
            dir = dir.parentFile
            depth++
        }
        return null
    }

    private fun logMessage(message: String) {
        println("[MacCodeSignatureChecker] $message")
    }
}
