package app.diagnostics

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * JNA interface for the native display monitoring library.
 * Provides display configuration change detection, external display detection,
 * capture protection and process listing.
 */
internal interface NativeDisplayLibrary : Library {
    // Display monitoring
    /** Register the display reconfiguration watcher */
    fun saral_register_display_watcher()

    /** Unregister the display reconfiguration watcher */
    fun saral_unregister_display_watcher()

    /**
     * Get a value that changes whenever the display configuration changes.
     * Compare against last known value to detect changes.
     */
    fun saral_get_display_change_counter(): Int

    /** @return 1 if an external display is currently connected */
    fun saral_has_external_display(): Int

    /** @return Number of currently active displays */
    fun saral_get_active_display_count(): Int

    // Capture protection
    /**
     * Protect the app's own windows from screen capture.
     * @param enable 1 to protect
     */
    fun saral_protect_windows_from_capture(enable: Int)

    /** @return Number of windows currently protected */
    fun saral_get_protected_window_count(): Int

    /** Bring the app's window to the front of the screen. */
    fun saral_bring_app_to_front()

    // Process listing
    fun saral_list_process_names(): Pointer?

    fun saral_free_process_list(list: Pointer?)
}
