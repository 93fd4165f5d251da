/*
 * Maps the JVM os.name property to a Platform, treating every name that matches neither Mac nor
 * Windows as Linux.
 */
package app.platform

fun isSupported(): Boolean = true

fun currentPlatform(): Platform {
    val osName = System.getProperty("os.name").lowercase()
    return when {
        // Checked before "win" because "darwin" contains "win".
        osName.contains("mac") || osName.contains("darwin") -> Platform.Mac
        osName.contains("win") -> Platform.Windows
        else -> Platform.Linux
    }
}
