/*
 * Exposes device hardware and permission queries backed by a native library loaded through JNA.
 * The library is loaded lazily on first use, and only on Mac and Windows. If loading fails, the
 * reference stays null, and calls fall back to false, empty, null or NOT_DETERMINED results, or do
 * nothing. Text results arrive as JSON behind native pointers; they are copied, released with
 * saral_free_string and decoded with kotlinx.serialization. Byte results come with a length
 * out-parameter and are copied before their buffer is freed.
 */
package app.diagnostics

import app.permissions.PermissionStatus
import app.platform.Platform
import app.platform.currentPlatform
import com.selvario.models.CameraEntry
import com.selvario.models.FormFactorInfo
import com.selvario.models.NativeLocationFix
import com.sun.jna.Native
import kotlinx.serialization.json.Json

object DeviceFormFactorBridge {
    /**
     * by lazy is synchronized by default, so loading is attempted once even with concurrent first
     * calls; a failure is cached as null and never retried.
     */
    private val nativeLibrary: NativeDeviceLibrary? by lazy { loadLibrary() }

    fun hasBuiltinTrackpad(): Boolean {
        // Only a native return of exactly 1 counts as true; a missing library gives false.
        return nativeLibrary?.saral_has_builtin_trackpad() == 1
    }

    fun listCameras(): List<CameraEntry> {
        val lib = nativeLibrary ?: return emptyList()
        val ptr = lib.saral_camera_info()
        // A null pointer is treated as an empty JSON array; the native string is released after
        // being copied.
        val json = ptr?.getString(0) ?: "[]"
        lib.saral_free_string(ptr)
        // Malformed JSON yields an empty list rather than an exception.
        return runCatching { Json.decodeFromString<List<CameraEntry>>(json) }.getOrDefault(emptyList())
    }

    fun getFormFactorInfo(): FormFactorInfo {
        // Form factor is inferred from the trackpad alone; without one the result is "unknown".
        val hasTrackpad = hasBuiltinTrackpad()
        return FormFactorInfo(
            hasBuiltinTrackpad = hasTrackpad,
            cameras = listCameras(),
            deviceFormFactor = if (hasTrackpad) "laptop" else "unknown",
        )
    }

    fun cameraAuthStatus(): PermissionStatus {
        val lib = nativeLibrary ?: return PermissionStatus.NOT_DETERMINED
        return mapCameraAuthStatus(lib.saral_camera_auth_status())
    }

    fun microphoneAuthStatus(): PermissionStatus {
        val lib = nativeLibrary ?: return PermissionStatus.NOT_DETERMINED
        // Microphone codes go through the same mapping as camera codes.
        return mapCameraAuthStatus(lib.saral_microphone_auth_status())
    }

    fun requestCameraPermission() {
        nativeLibrary?.saral_request_camera_permission()
    }

    fun requestMicrophonePermission() {
        nativeLibrary?.saral_request_microphone_permission()
    }

    fun startVideoPreview() {
        nativeLibrary?.saral_video_preview_start()
    }

    fun stopVideoPreview() {
        nativeLibrary?.saral_video_preview_stop()
    }

    fun locationAuthStatus(): PermissionStatus {
        val lib = nativeLibrary ?: return PermissionStatus.NOT_DETERMINED
        return mapLocationAuthStatus(lib.saral_location_auth_status())
    }

    fun requestLocationPermission() {
        nativeLibrary?.saral_location_request_permission()
    }

    fun startLocationUpdates() {
        nativeLibrary?.saral_location_start_updating()
    }

    fun latestLocation(): NativeLocationFix? {
        val lib = nativeLibrary ?: return null
        val ptr = lib.saral_location_get_latest()
        val json = ptr?.getString(0) ?: "{}"
        lib.saral_free_string(ptr)
        // A null pointer and a literal "{}" both mean no fix, returning null before decoding; a
        // failed decode also yields null.
        if (json == "{}") return null
        return runCatching { Json.decodeFromString<NativeLocationFix>(json) }.getOrNull()
    }

    fun capturePhotoJpeg(): ByteArray? {
        val lib = nativeLibrary ?: return null
        val lenRef = com.sun.jna.ptr.IntByReference()
        val ptr = lib.saral_capture_photo_jpeg(lenRef)
        // A null buffer or a zero length returns null without calling the free function.
        if (ptr == null || lenRef.value == 0) return null
        // Bytes are copied into a JVM array before the native buffer is freed, so the returned
        // array stays valid afterwards.
        val bytes = ptr.getByteArray(0, lenRef.value)
        lib.saral_free_photo_buffer(ptr)
        return bytes
    }

    fun videoPreviewFrame(): ByteArray? {
        val lib = nativeLibrary ?: return null
        val lenRef = com.sun.jna.ptr.IntByReference()
        val ptr = lib.saral_video_preview_get_frame(lenRef)
        if (ptr == null || lenRef.value == 0) return null
        val bytes = ptr.getByteArray(0, lenRef.value)
        // Preview frames are released with the same free function as photo buffers.
        lib.saral_free_photo_buffer(ptr)
        return bytes
    }

    private fun mapCameraAuthStatus(code: Int): PermissionStatus = when (code) {
        // Example: code 2 gives DENIED, code 3 gives GRANTED, and 0, 4 or any negative value gives
        // NOT_DETERMINED.
        1, 2 -> PermissionStatus.DENIED
        3 -> PermissionStatus.GRANTED
        else -> PermissionStatus.NOT_DETERMINED
    }

    private fun mapLocationAuthStatus(code: Int): PermissionStatus = when (code) {
        1, 2 -> PermissionStatus.DENIED
        // Unlike the camera mapping, 4 also counts as GRANTED here; code 4 through
        // mapCameraAuthStatus would give NOT_DETERMINED.
        3, 4 -> PermissionStatus.GRANTED
        else -> PermissionStatus.NOT_DETERMINED
    }

    private fun log(message: String) {
        println("[DeviceFormFactorBridge] $message")
    }

    private fun loadLibrary(): NativeDeviceLibrary? {
        return when (currentPlatform()) {
            // Any load error, such as a missing library file, is logged to stdout and turned into
            // null; other platforms skip loading entirely.
            Platform.Mac, Platform.Windows -> runCatching {
                Native.load("SaralDeviceFormFactor", NativeDeviceLibrary::class.java)
            }.getOrElse { error ->
                log("Native SaralDeviceFormFactor library not available: ${error.message}")
                null
            }
            else -> null
        }
    }
}
