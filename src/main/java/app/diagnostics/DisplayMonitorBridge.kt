package app.diagnostics

import app.crypto.WindowsDisplayMonitor
import app.platform.Platform
import app.platform.currentPlatform
import com.sun.jna.Native
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * JNA bridge to the native display monitoring library (Mac),
 * with a fallback detector on Windows when the native library is unavailable.
 */
object DisplayMonitorBridge {
    private val nativeLibrary: NativeDisplayLibrary? by lazy { loadNativeLibrary() }
    /**
     * Int.MIN_VALUE marks "not read yet", so the first hasDisplayChanged call reports a change
     * unless the counter itself equals Int.MIN_VALUE.
     */
    private var lastChangeCounter: Int = Int.MIN_VALUE
    private val _externalDisplay = MutableStateFlow(false)
    val externalDisplay: StateFlow<Boolean> = _externalDisplay.asStateFlow()

    private val _displayCount = MutableStateFlow(0)
    private val displayCount: StateFlow<Int> = _displayCount.asStateFlow()

    /**
     * True only on Windows when the native library failed to load, which routes queries to
     * WindowsDisplayMonitor instead.
     */
    private val usesWindowsFallback: Boolean
        get() = nativeLibrary == null && currentPlatform() == Platform.Windows

    fun registerDisplayWatcher() {
        nativeLibrary?.saral_register_display_watcher()
    }

    fun hasExternalDisplay(): Boolean {
        val lib = nativeLibrary
        // Only a return of exactly 1 counts as an external display. Any other value reads as none.
        if (lib != null) return lib.saral_has_external_display() == 1
        return if (usesWindowsFallback) WindowsDisplayMonitor.hasExternalDisplay() else false
    }

    fun getActiveDisplayCount(): Int {
        val lib = nativeLibrary
        if (lib != null) return lib.saral_get_active_display_count()
        return if (usesWindowsFallback) WindowsDisplayMonitor.countDisplays() else 0
    }

    /**
     * Protect the app's own windows from being captured. macOS only.
     */
    fun protectWindowsFromCapture() {
        if (currentPlatform() != Platform.Mac) return
        nativeLibrary?.saral_protect_windows_from_capture(1)
    }

    /**
     * Bring the app to the front of the window stack. macOS only; failures are ignored.
     */
    fun bringAppToFront() {
        if (currentPlatform() != Platform.Mac) return
        runCatching { nativeLibrary?.saral_bring_app_to_front() }
    }

    fun listProcessNames(): List<String>? {
        if (currentPlatform() != Platform.Mac) return null
        val lib = nativeLibrary ?: return null
        // A null pointer means no list. Once a pointer is returned, it is released in finally even
        // if reading or splitting throws.
        val pointer = lib.saral_list_process_names() ?: return null
        return try {
            // Names arrive one per line, and a trailing newline leaves an empty last element:
            // "a\nb\n" gives ["a", "b", ""].
            pointer.getString(0)
                .split('\n')
        } finally {
            lib.saral_free_process_list(pointer)
        }
    }

    private fun logMessage(message: String) {
        println("[DisplayMonitorBridge] $message")
    }

    /**
     * Check if the display configuration has changed since last call.
     * On the Windows fallback path the active display count serves as the counter.
     */
    fun hasDisplayChanged(): Boolean {
        val lib = nativeLibrary
        val currentCounter = when {
            lib != null -> lib.saral_get_display_change_counter()
            // Here the display count stands in for the counter. Replacing one display with another
            // keeps the count, so that reads as no change.
            usesWindowsFallback -> WindowsDisplayMonitor.countDisplays()
            else -> return false
        }
        val changed = currentCounter != lastChangeCounter
        lastChangeCounter = currentCounter
        return changed
    }

    /**
     * Start a polling loop on the given coroutine scope that checks for display changes
     * at the specified interval. Runs until the scope is cancelled.
     *
     * @param scope CoroutineScope for the polling coroutine
     * @param intervalMs Polling interval in milliseconds (default 1500ms)
     * @param restartDelayMs Delay before restarting the loop after an error (default 500ms)
     */
    fun startPolling(scope: CoroutineScope, intervalMs: Long = 1500L, restartDelayMs: Long = 500L) {
        scope.launch {
            while (isActive) {
                try {
                    // Reset on every (re)start so the first pass always publishes the current
                    // state.
                    lastChangeCounter = Int.MIN_VALUE
                    while (isActive) {
                        if (hasDisplayChanged()) {
                            val external = hasExternalDisplay()
                            val count = getActiveDisplayCount()
                            _externalDisplay.value = external
                            _displayCount.value = count
                        }
                        delay(intervalMs)
                    }
                } catch (e: CancellationException) {
                    throw e // Don't restart on intentional cancellation
                } catch (e: Exception) {
                    // Any other failure waits restartDelayMs, then re-enters the outer loop, which
                    // resets the counter.
                    delay(restartDelayMs)
                }
            }
        }
    }

    private fun loadNativeLibrary(): NativeDisplayLibrary? {
        val platform = currentPlatform()
        // On other platforms no load is attempted, so usesWindowsFallback stays false and every
        // query returns its default.
        if (platform != Platform.Mac && platform != Platform.Windows) return null

        val result = runCatching {
            // A load failure is logged and becomes null instead of propagating. The lazy delegate
            // caches that null, so the load is not retried.
            Native.load("SaralDisplayMonitor", NativeDisplayLibrary::class.java)
        }
        result.exceptionOrNull()?.let { error ->
            logMessage("Native SaralDisplayMonitor library not available: ${error.message}")
        }
        return result.getOrNull()
    }
}
