/*
 * Keeps the app's AWT windows out of screen captures and, on macOS, publishes the name of a
 * running screen recorder. startProtection starts one background loop on an IO scope. On Windows
 * that loop reapplies display affinity to every window every two seconds. On macOS it calls the
 * display bridge on every seventh cycle and polls for recorder processes every 300 ms, which feeds
 * recordingApp. Both loops report through log, which prints each message and appends it to a file
 * in the user's home directory.
 */
package dorrotec

import app.diagnostics.DisplayMonitorBridge
import app.platform.Platform
import app.platform.currentPlatform
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.awt.Window
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ScreenCaptureGuard {

    /**
     * The user32 binding is loaded lazily, so the native library loads only the first time
     * protectWindows runs, which never happens on macOS.
     */
    private interface User32Library : Library {
        fun SetWindowDisplayAffinity(hWnd: Pointer, dwAffinity: Int): Int
        fun GetWindowDisplayAffinity(hWnd: Pointer, pdwAffinity: IntByReference): Int

        companion object {
            private val lazyLibrary: Lazy<User32Library> = lazy {
                Native.load("user32", User32Library::class.java)
            }

            fun getLibrary(): User32Library = lazyLibrary.value
        }
    }

    /**
     * These are the affinity values passed to SetWindowDisplayAffinity; EXCLUDEFROMCAPTURE is
     * tried first and MONITOR is the fallback.
     */
    private const val WDA_MONITOR = 0x00000001
    private const val WDA_EXCLUDEFROMCAPTURE = 0x00000011

    /**
     * Holds the display name of the detected recorder, or null; only the macOS loop writes it.
     */
    private val recordingAppState: MutableStateFlow<String?> = MutableStateFlow(null)
    val recordingApp: StateFlow<String?> = recordingAppState.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var protectJob: Job? = null

    /**
     * Synchronized so that concurrent calls cannot start two loops; a call while the job is active
     * does nothing, and on other platforms protectJob stays null.
     */
    @Synchronized
    fun startProtection() {
        if (protectJob?.isActive == true) return
        protectJob = when (currentPlatform()) {
            // Reapplying to every window each cycle also covers windows opened later; a failure is
            // logged once per distinct text and the loop continues.
            Platform.Windows -> scope.launch {
                while (isActive) {
                    try {
                        protectWindows()
                    } catch (t: Throwable) {
                        log("protect failed: $t", oneShot = true)
                    }
                    delay(2000)
                }
            }
            Platform.Mac -> scope.launch {
                var protectCycle = 0
                var misses = 0
                while (isActive) {
                    // This runs on cycles 0, 7, 14 and so on, so with the 300 ms delay the bridge
                    // is called roughly every 2.1 seconds plus work time.
                    if (protectCycle++ % 7 == 0) {
                        try {
                            DisplayMonitorBridge.protectWindowsFromCapture()
                        } catch (_: Throwable) {
                        }
                    }
                    // A failed detection counts as a miss, the same as finding nothing.
                    val detected = try {
                        detectRecorder()
                    } catch (_: Throwable) {
                        null
                    }
                    // the detected app is cleared only after three misses in a row
                    if (detected != null) {
                        misses = 0
                        if (recordingAppState.value != detected) recordingAppState.value = detected
                    } else if (recordingAppState.value != null && ++misses >= 3) {
                        recordingAppState.value = null
                    }
                    delay(300)
                }
            }
            else -> null
        }
    }

    /**
     * Skips windows that have no native peer or handle, then applies the affinity and reads it
     * back only for the log.
     */
    private fun protectWindows() {
        val lib = User32Library.getLibrary()
        for (window in Window.getWindows()) {
            if (!window.isDisplayable) continue
            val hwnd = try {
                Native.getComponentPointer(window)
            } catch (_: Throwable) {
                null
            }
            if (hwnd == null) {
                log("no native window handle for ${window.javaClass.simpleName}", oneShot = true)
                continue
            }
            // exclusion from capture first, monitor-only affinity if that is refused
            var applied = "EXCLUDEFROMCAPTURE"
            var status = lib.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE)
            // SetWindowDisplayAffinity returns 0 on failure, which triggers both the MONITOR retry
            // and the NOT protected message.
            if (status == 0) {
                applied = "MONITOR"
                status = lib.SetWindowDisplayAffinity(hwnd, WDA_MONITOR)
            }
            // Starts at -1 and is printed only when GetWindowDisplayAffinity succeeds; for
            // example, a read value of 1 prints as 0x1.
            val readBack = IntByReference(-1)
            val read = lib.GetWindowDisplayAffinity(hwnd, readBack) != 0
            val result = when {
                status == 0 -> "NOT protected - SetWindowDisplayAffinity failed"
                else -> "protected ($applied)"
            }
            val affinity = if (read) "0x${readBack.value.toString(16)}" else "unreadable"
            log("window ${Pointer.nativeValue(hwnd)} ${window.javaClass.simpleName}: $result, affinity in force = $affinity", oneShot = true)
        }
    }

    /**
     * Records every message already written with oneShot set; it is guarded by the synchronized
     * log and never cleared.
     */
    private val loggedMessages = HashSet<String>()

    @Synchronized
    private fun log(message: String, oneShot: Boolean) {
        // HashSet.add returns false for a duplicate, so a one-shot message is skipped from its
        // second use on.
        if (oneShot && !loggedMessages.add(message)) return
        println("[ScreenCaptureGuard] $message")
        try {
            val dir = File(System.getProperty("user.home"), ".contosoware").apply { mkdirs() }
            val file = File(dir, "screen-guard.log")
            // When the file passes 200,000 bytes it is deleted, and the append below starts a new
            // one; I/O failures are swallowed so logging cannot stop the loops.
            if (file.length() > 200_000) file.delete()
            file.appendText("${LocalDateTime.now()}  ${System.getProperty("os.name")} ${System.getProperty("os.version")}  $message\n")
        } catch (_: Throwable) {
        }
    }

    /**
     * Keys are lowercase and must equal the lowercased process name exactly; several keys map to
     * one display name.
     */
    private val knownRecorders = mapOf(
        "screencapture" to "Screenshot",
        "screencaptureui" to "Screenshot",
        "screenshot" to "Screenshot",
        "quicktime player" to "QuickTime Player",
        "screenflow" to "ScreenFlow",
        "camtasia 2024" to "Camtasia",
        "camtasia 2023" to "Camtasia",
        "camtasia" to "Camtasia",
        "snagit 2024" to "Snagit",
        "snagit 2023" to "Snagit",
        "snagit" to "Snagit",
        "loom" to "Loom",
        "screenflick" to "Screenflick",
        "obs" to "OBS Studio",
        "kap" to "Kap",
        "cleanshot x" to "CleanShot X",
        "capto" to "Capto",
        "monosnap" to "Monosnap",
        "skitch" to "Skitch",
        "ishowu instant" to "iShowU",
        "recordit" to "Recordit",
        "xnapper" to "Xnapper",
    )

    /**
     * When the bridge returns a non-null list, that list alone decides, because the return inside
     * let exits even when nothing matches. The first matching name in list order wins.
     */
    private fun detectRecorder(): String? {
        DisplayMonitorBridge.listProcessNames()?.let { names ->
            return names.firstNotNullOfOrNull { knownRecorders[it.lowercase()] }
        }
        ProcessHandle.allProcesses().use { processes ->
            for (process in processes.iterator()) {
                // Processes with no visible command are skipped; the executable is the last path
                // segment, so /Applications/Kap.app/Contents/MacOS/Kap gives kap and so Kap.
                val command = process.info().command().orElse(null) ?: continue
                val exe = command.substringAfterLast('/').lowercase()
                knownRecorders[exe]?.let { return it }
            }
        }
        return null
    }
}
