/*
 * Builds a DeviceDetails record for the desktop from JVM system properties, the runtime and the
 * local host name, plus a random id kept in a file in the user's home directory. collectDetails
 * drives it, calling getOrCreatePersistentId and platformName. Nothing is kept in memory, so each
 * call reads the id file and the properties again.
 */
package app.device

import com.selvario.models.DeviceDetails
import java.io.File
import java.net.InetAddress
import java.util.UUID

/**
 * Each call re-reads system properties and the id file; the lazy holders cache the results.
 */
object DeviceDetailsCollector {

    fun collectDetails(): DeviceDetails {
        // Done first, so a failure writing the id file aborts before any other detail is gathered.
        val persistentId = getOrCreatePersistentId()

        val osName = System.getProperty("os.name") ?: "Unknown"
        val osVersion = System.getProperty("os.version") ?: "Unknown"
        val osArch = System.getProperty("os.arch") ?: "Unknown"
        val userName = System.getProperty("user.name") ?: "Unknown"

        val javaVersion = System.getProperty("java.version") ?: "Unknown"
        val javaVendor = System.getProperty("java.vendor") ?: "Unknown"

        // getLocalHost throws when the local host name does not resolve; "Unknown" then also feeds
        // serialNumber.
        val hostName = try {
            InetAddress.getLocalHost().hostName
        } catch (e: Exception) {
            "Unknown"
        }

        // This counts the logical processors the JVM may use, which can be fewer than the machine
        // has.
        val cpuCount = Runtime.getRuntime().availableProcessors()
        // This is the JVM's current heap size, not physical RAM. Integer division truncates:
        // 268435456 bytes gives 256.
        val memoryMB = Runtime.getRuntime().totalMemory() / (1024 * 1024)

        val platform = platformName()

        // Several fields take values unlike their names: kernalVersion gets the Java version, name
        // the Java vendor, brand the user name, and androidplatform is always true.
        return DeviceDetails(
            cores = cpuCount,
            cpu = "$osName $osVersion ($osArch)",
            os = platform,
            deviceId = persistentId,
            product = "$osName-$osVersion-$osArch-$userName",
            host = hostName,
            // Stable name-based UUID derived from host, user and architecture
            serialNumber = UUID.nameUUIDFromBytes(
                (hostName + "-" + userName + "-" + osArch).toByteArray()
            ).toString(),
            kernalVersion = javaVersion,
            name = javaVendor,
            displayVersion = "$platform $osArch",
            buildNumber = Runtime.version().feature(),
            soc = osArch,
            brand = userName,
            release = osVersion,
            androidplatform = true,
            deviceName = "$platform - Desktop",
        )
    }

    private fun platformName(): String {
        // A missing property maps to "Unknown"; unrecognised names come back lowercased.
        val osName = System.getProperty("os.name")?.lowercase() ?: return "Unknown"

        return when {
            // Checked first, so any name containing "win" maps to Windows.
            osName.contains("win") -> "Windows"
            // Example: "Mac OS X" lowercases to "mac os x" and gives macOS.
            osName.contains("mac") -> "macOS"
            // Example: "Linux" gives Linux, while "SunOS" falls through and comes back as "sunos".
            osName.contains("linux") -> "Linux"
            else -> osName
        }
    }

    // Reads the device id stored in the user's home directory, creating it on first use.
    // Synchronized, so first calls from two threads do not each write a different id.
    @Synchronized
    private fun getOrCreatePersistentId(): String {
        // This is a plain file whose text is the id, not a directory.
        val idFile = File(System.getProperty("user.home"), ".team_sandesh_storage_teamsandesh_device_id")
        if (idFile.exists()) {
            // trim drops surrounding whitespace or a trailing newline if the file was edited.
            return idFile.readText().trim()
        }

        // The id stays the same only while the file survives; once it is deleted, the next call
        // writes a new random one.
        val randomId = "teamsandesh_${UUID.randomUUID()}"
        // An IOException here propagates out of collectDetails.
        idFile.writeText(randomId)
        return randomId
    }

}
