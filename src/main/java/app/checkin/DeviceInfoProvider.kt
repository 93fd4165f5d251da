package app.checkin

import app.crypto.WindowsCodeSignatureChecker
import app.diagnostics.MacCodeSignatureChecker
import app.hardware.DeviceInfoCollector
import app.hardware.FullDeviceInfoCollector
import com.selvario.models.CodeSignatureInfo
import com.selvario.models.DeviceInfo
import com.selvario.models.NucleusFullDeviceInfo

/**
 * Returns the collected device information.
 */
suspend fun getDeviceInfo(): DeviceInfo {
    return DeviceInfoCollector.collect()
}

/**
 * Returns code signature information for the running OS.
 * Windows and macOS are checked; other systems report "unknown".
 */
suspend fun getCodeSignature(): CodeSignatureInfo {
    // A missing os.name becomes an empty string and falls through to "unknown".
    val os = System.getProperty("os.name")?.lowercase() ?: ""
    return when {
        // Lowercased first, so values such as "Windows 11" or "Mac OS X" still match.
        os.contains("win") -> {
            WindowsCodeSignatureChecker.checkOwnExecutable()
        }
        os.contains("mac") -> {
            MacCodeSignatureChecker.checkCodeSignature()
        }
        else -> {
            // Linux and every other OS end here, with no signature check.
            CodeSignatureInfo(status = "unknown")
        }
    }
}

/**
 * Returns the full device information.
 */
suspend fun getFullDeviceInfo(): NucleusFullDeviceInfo {
    return FullDeviceInfoCollector.collect()
}
