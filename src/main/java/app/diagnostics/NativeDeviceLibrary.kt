package app.diagnostics

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * JNA interface for the native device detection library.
 *
 * Provides camera/microphone/location authorization status, permission requests,
 * trackpad detection, camera info, photo capture and video preview.
 */
internal interface NativeDeviceLibrary : Library {
    // Camera / Microphone

    fun saral_camera_auth_status(): Int

    /**
     * Authorization states are raw integers defined by the native side and are not mapped to names
     * here.
     */
    fun saral_microphone_auth_status(): Int

    /** Requests camera permission. */
    fun saral_request_camera_permission()

    /** Requests microphone permission. */
    fun saral_request_microphone_permission()

    // Location

    /** Requests location permission. */
    fun saral_location_request_permission()

    /**
     * Strings from saral_location_get_latest and saral_camera_info are native memory to be
     * released with saral_free_string.
     */
    fun saral_location_auth_status(): Int

    /** Starts location updates. */
    fun saral_location_start_updating()

    /** Stops location updates. */
    fun saral_location_stop_updating()

    /** @return pointer to the latest location string */
    fun saral_location_get_latest(): Pointer?

    // Trackpad / Camera Info

    fun saral_has_builtin_trackpad(): Int

    /** @return pointer to the camera info string */
    fun saral_camera_info(): Pointer?

    // Memory management

    /** Frees a string pointer returned by the native library. */
    fun saral_free_string(ptr: Pointer?)

    // Photo Capture

    /**
     * Captures a single frame as JPEG data.
     * @param outLength receives the JPEG byte array length
     */
    fun saral_capture_photo_jpeg(outLength: IntByReference): Pointer?

    /** Frees a photo buffer returned by the native library. */
    fun saral_free_photo_buffer(ptr: Pointer?)

    // Video Preview

    /** Start the video preview capture session. */
    fun saral_video_preview_start()

    /** Stop the video preview capture session. */
    fun saral_video_preview_stop()

    /**
     * Get the latest video preview frame.
     * @param outLength receives the frame byte array length
     */
    fun saral_video_preview_get_frame(outLength: IntByReference): Pointer?
}
