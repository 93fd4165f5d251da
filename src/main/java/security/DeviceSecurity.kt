/*
 * Reads the installation's device values from system properties and turns key parts into a hex key
 * string. Every call reads the properties afresh, so a property set later is seen by the next
 * call.
 */
package security

/**
 * The device values that content requests (VideoRequest, NoteRequest) carry in their p, q and r
 * slots, and the reading of the key parts that a video answer carries.
 *
 * The values are issued for an installation and are not held in this repository: they are read
 * from the system properties device.values (comma-separated numbers), device.componentData and
 * device.authToken, and are null when those are not set.
 */
object DeviceSecurity {
    /**
     * Each comma-separated entry is trimmed and parsed, so "3, 7" gives [3, 7]. An entry that is
     * not a number makes toLong throw rather than return null.
     */
    fun deviceId(): List<Long>? =
        System.getProperty("device.values")?.split(',')?.map { it.trim().toLong() }

    fun componentData(): String? = System.getProperty("device.componentData")

    fun authToken(): String? = System.getProperty("device.authToken")

    /**
     * Key parts are the bytes of an AES-128 key, one number each; the key comes back as hex, or
     * null when a part is not a byte.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun resolveKey(parts: List<Long>): String? =
        if (parts.all { it in 0..255 }) ByteArray(parts.size) { parts[it].toByte() }.toHexString() else null
}
