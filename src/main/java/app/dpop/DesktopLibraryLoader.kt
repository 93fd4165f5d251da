package app.dpop

import java.io.File
import java.util.Locale

/**
 * Points JNA at the prebuilt desktop native libraries by setting `jna.library.path`.
 * Must be called early in app startup, before any class that loads these libraries
 * through JNA is initialized.
 *
 * macOS: looks for libSaralSecureEnclave.dylib, including the packaged app's
 * Contents/Frameworks directory. Windows: looks for the SaralXxx.dll files in several
 * candidate directories. A missing library is only logged; startup continues.
 */
object DesktopLibraryLoader {
    private var initialized = false

    /** Per-feature native DLLs looked up on Windows. */
    private val requiredLibraries = listOf(
        "SaralDisplayMonitor.dll",
        "SaralDeviceFormFactor.dll",
        "SaralVideoDecrypt.dll",
    )

    /**
     * Concurrent callers are serialized, so only the first call does any work.
     */
    @Synchronized
    fun load() {
        if (initialized) return
        // The flag is set before loading, so a failed or unsupported load is never retried.
        initialized = true

        // A missing os.name becomes "" and falls through to the unsupported branch.
        val osName = System.getProperty("os.name")?.lowercase() ?: ""
        when {
            osName.contains("mac") -> loadMacLibraries()
            osName.contains("win") -> loadWindowsLibraries()
            else -> log("Unsupported OS for desktop hardware security: $osName")
        }
    }

    /**
     * Windows: checks several candidate directories and prepends every one that holds at
     * least one of [requiredLibraries] to `jna.library.path`. If none is found, this is
     * logged and nothing is changed.
     */
    private fun loadWindowsLibraries() {
        // List order is search order in jna.library.path, so the explicit override goes first and
        // is searched before the packaged and dev directories.
        val candidateDirs = buildList {
            // 1. Compose Desktop application resources directory
            System.getProperty("compose.application.resources.dir")?.let {
                add(File(it, "win32-x86-64").absolutePath)
            }
            // 2. Directory of the running executable, and its "app" subdirectory
            findWindowsExecutableDir()?.let { exeDir ->
                add(exeDir)
                add(File(exeDir, "app").absolutePath)
            }
            // 3. Dev paths relative to the working directory
            add(File("windows/native-cpp").absolutePath)
            add(File("../windows/native-cpp").absolutePath)
            add(File("native-cpp").absolutePath)
            // 4. Explicit override, put first
            System.getProperty("saral.native.lib.dir")?.let { add(0, it) }
        }

        // A directory qualifies if it holds any one of the DLLs, not all of them.
        val existingDirs = candidateDirs.filter { dir -> requiredLibraries.any { lib -> File(dir, lib).exists() } }

        if (existingDirs.isEmpty()) {
            log(
                "No SaralXxx.dll found in any candidate path: $candidateDirs. " +
                    "External-display detection will fall back to the pure-JNA path (WindowsDisplayMonitor); " +
                    "device form factor / camera features will be unavailable until these are built — see windows/native-cpp/build.bat."
            )
            return
        }

        val existing = System.getProperty("jna.library.path")
        // The found directories go before any existing jna.library.path entries, so they are
        // searched first. On Windows the separator is ';'.
        val newPath = (existingDirs + listOfNotNull(existing)).joinToString(File.pathSeparator)
        System.setProperty("jna.library.path", newPath)
        log("jna.library.path set to: $newPath")
    }

    private fun findWindowsExecutableDir(): String? {
        // Process info may be unavailable. In that case the executable directories are skipped
        // rather than failing.
        val command = runCatching { ProcessHandle.current().info().command().orElse(null) }.getOrNull()
            ?: return null
        return File(command).parentFile?.absolutePath
    }

    /**
     * macOS: checks several candidate directories and prepends every one that contains
     * libSaralSecureEnclave.dylib to `jna.library.path`. If none is found, this is
     * logged and nothing is changed.
     */
    private fun loadMacLibraries() {
        val candidateDirs = buildList {
            // 1. Frameworks directory of the packaged .app
            findMacFrameworksDir()?.let { add(it) }
            // 2. Dev paths relative to the working directory
            add(File("macos/native-swift").absolutePath)
            add(File("../macos/native-swift").absolutePath)
            add(File("native-swift").absolutePath)
            // 3. Explicit override, put first
            System.getProperty("saral.native.lib.dir")?.let { add(0, it) }
        }

        val existingDirs = candidateDirs.filter { dir ->
            File(dir, "libSaralSecureEnclave.dylib").exists()
        }

        if (existingDirs.isEmpty()) {
            // No library found anywhere — startup doesn't fail.
            log(
                "WARNING: libSaralSecureEnclave.dylib not found in any candidate path: $candidateDirs. " +
                "Secure Enclave key operations will fail until this is resolved — check macOS packaging step."
            )
            return
        }

        val existing = System.getProperty("jna.library.path")
        val newPath = (existingDirs + listOfNotNull(existing)).joinToString(File.pathSeparator)
        System.setProperty("jna.library.path", newPath)
        log("jna.library.path set to: $newPath")
    }

    /**
     * Resolves the packaged .app Frameworks directory by walking up from the running
     * executable's directory until a "MacOS" directory inside "Contents" is found.
     * Returns null when none is found within five levels.
     */
    private fun findMacFrameworksDir(): String? {
        val command = runCatching { ProcessHandle.current().info().command().orElse(null) }.getOrNull()
            ?: return null
        var current = File(command).parentFile ?: return null
        // Walk up at most 5 levels looking for Contents/MacOS
        repeat(5) {
            if (current.name == "MacOS" && current.parentFile?.name == "Contents") {
                return File(current.parentFile, "Frameworks").absolutePath
            }
            // Reaching the filesystem root stops the walk with no result.
            current = current.parentFile ?: return null
        }
        return null
    }

    /**
     * Messages go to standard output only.
     */
    private fun log(message: String) = println("[DesktopLibraryLoader] $message")
}
