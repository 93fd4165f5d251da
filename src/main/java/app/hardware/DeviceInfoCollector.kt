/*
 * Builds one DeviceInfo snapshot from JVM system properties, OSHI hardware data, Java network
 * interfaces, AWT screen devices and the default locale and time zone. collect() reads each area
 * inside its own try or runCatching, so a failure is logged through log() and leaves only that
 * area's fields null or empty while the others still fill in. A single OSHI hardware handle is
 * created once and shared by the board, disk, CPU, memory, power and display reads. Board
 * manufacturer and model feed isVirtualMachine, and the battery and display results feed the
 * laptop guess.
 */
package app.hardware

import com.selvario.models.DeviceInfo
import oshi.SystemInfo
import java.net.NetworkInterface
import java.util.Locale
import java.util.TimeZone

/**
 * Collects OS, hardware and locale details into a [DeviceInfo]. Every read is best-effort:
 * failures are logged and leave the affected fields empty.
 */
object DeviceInfoCollector {

    fun collect(): DeviceInfo {
        val osName = System.getProperty("os.name") ?: "unknown"
        val osVersion = System.getProperty("os.version") ?: "unknown"
        val osArch = System.getProperty("os.arch") ?: "unknown"
        // Unlike the OS properties, the host name becomes null rather than "unknown" when local
        // host resolution fails.
        val localHost = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull()

        // Throwable is caught so that Errors, such as native library failures, are handled too; a
        // null systemInfo makes hardware null, and every later hardware?. chain then yields null
        // or an empty list.
        val systemInfo = try {
            SystemInfo()
        } catch (e: Throwable) {
            log("OSHI SystemInfo() failed to initialize entirely: ${e.message}")
            null
        }
        
        val hardware = runCatching { systemInfo?.hardware }.getOrNull()

        // --- board & machine identity ---
        var baseboardSerial: String? = null
        var manufacturer: String? = null
        var model: String? = null
        try {
            val computerSystem = hardware?.computerSystem
            val baseboard = computerSystem?.baseboard
            // The "unknown" filter here is case-sensitive, while the disk filter below ignores
            // case.
            baseboardSerial = baseboard?.serialNumber?.takeUnless { it.isBlank() || it == "unknown" }
            manufacturer = baseboard?.manufacturer?.takeUnless { it.isBlank() || it == "unknown" }
            model = baseboard?.model?.takeUnless { it.isBlank() || it == "unknown" }
        } catch (e: Throwable) {
            log("baseboard read failed: ${e.message}")
        }

        var systemSerial: String? = null
        try {
            systemSerial = hardware?.computerSystem?.serialNumber?.takeUnless { it.isBlank() || it == "unknown" }
        } catch (e: Throwable) {
            log("computerSystem.serialNumber read failed: ${e.message}")
        }
        // The baseboard serial wins; the system serial is used only when the baseboard value was
        // missing, blank or "unknown".
        val motherboardSerial = baseboardSerial ?: systemSerial

        // --- disks ---
        val diskSerials = try {
            // For example, serials "A", "", "UNKNOWN" and "A" reduce to ["A"].
            hardware?.diskStores
                ?.mapNotNull { it.serial?.takeIf { s -> s.isNotBlank() && !s.equals("unknown", true) } }
                ?.distinct()
                ?: emptyList()
        } catch (e: Throwable) {
            log("disk enumeration failed: ${e.message}")
            emptyList()
        }

        // --- CPU ---
        var cpuId: String? = null
        var cpuName: String? = null
        try {
            val identifier = hardware?.processor?.processorIdentifier
            cpuId = identifier?.processorID?.takeUnless { it.isBlank() }
            cpuName = identifier?.name?.takeUnless { it.isBlank() }
        } catch (e: Throwable) {
            log("cpu identifier read failed: ${e.message}")
        }

        // --- memory ---
        var totalRamBytes: Long? = null
        val modules = try {
            val mem = hardware?.memory
            totalRamBytes = mem?.total
            mem?.physicalMemory?.mapNotNull { dimm ->
                val label = dimm.bankLabel?.takeUnless { it.isBlank() }
                val maker = dimm.manufacturer?.takeUnless { it.isBlank() }
                // A module is dropped only when both fields are missing; a null maker with label
                // "BANK 0" gives ":BANK 0".
                if (label == null && maker == null) null else "${maker ?: ""}:${label ?: ""}"
            } ?: emptyList()
        } catch (e: Throwable) {
            log("memory enumeration failed: ${e.message}")
            emptyList()
        }

        // --- NICs ---
        val macs = try {
            // Each MAC is formatted as colon-separated two-digit lowercase hex, and Java's
            // formatter treats a Byte as unsigned for %x. Loopback interfaces and interfaces
            // without a hardware address are skipped, and duplicates collapse.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .mapNotNull { ni ->
                    ni.hardwareAddress?.takeIf { mac -> mac.isNotEmpty() && !ni.isLoopback }
                        ?.joinToString(":") { b -> "%02x".format(b) }
                }.distinct().toList()
        } catch (e: Throwable) {
            log("network interface enumeration failed: ${e.message}")
            emptyList()
        }

        // --- power / displays ---
        var hasBattery: Boolean? = null
        var batteryPercent: Int? = null
        var isCharging: Boolean? = null
        try {
            val ps = hardware?.powerSources
            hasBattery = ps?.isNotEmpty()
            val source = ps?.firstOrNull()
            // Only the first power source counts, and its remaining capacity is a fraction, so
            // 0.873 becomes 87; the result is clamped to 0..100.
            batteryPercent = source?.let { (it.remainingCapacityPercent * 100).toInt().coerceIn(0, 100) }
            isCharging = source?.isCharging
        } catch (e: Throwable) {
            log("power source read failed: ${e.message}")
        }

        // The AWT screen count is tried first; if it throws, for example in a headless JVM, the
        // OSHI display count is used, and the value is null if that also fails.
        val displayCount = runCatching {
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.size
        }.getOrElse { runCatching { hardware?.displays?.size }.getOrNull() }

        // Heuristic: a battery together with a single display suggests a laptop.
        val isLikelyLaptop = if (hasBattery != null && displayCount != null)
            // The guess is null unless both inputs are known; a battery with two displays gives
            // false.
            hasBattery == true && displayCount == 1 else null

        // --- locale, timezone and VM detection ---
        val locale = Locale.getDefault().toString()
        val timezone = TimeZone.getDefault().id
        // The VM check looks only at the board manufacturer and model, not at the CPU or the MAC
        // addresses.
        val isVm = isVirtualMachine(manufacturer, model)

        // --- extra data ---
        val allHardware = HardwareCollector.getAllHardwareInfo()

        return DeviceInfo(
            osName = osName,
            osVersion = osVersion,
            osArch = osArch,
            hostName = localHost,
            motherboardSerial = motherboardSerial,
            motherboardManufacturer = manufacturer,
            motherboardModel = model,
            inDepthThings = allHardware,
            diskSerials = diskSerials,
            cpuModel = cpuName,
            cpuId = cpuId,
            totalRamBytes = totalRamBytes,
            ramModuleSerials = modules,
            macAddresses = macs,
            hasBattery = hasBattery,
            batteryPercent = batteryPercent,
            isCharging = isCharging,
            displayCount = displayCount,
            isLikelyLaptop = isLikelyLaptop,
            isVirtualMachine = isVm,
            locale = locale,
            timeZone = timezone,
        )
    }

    /**
     * Rough heuristic: many hypervisors report distinctive strings in the board vendor/model.
     * Returns null when neither value is known.
     */
    private fun isVirtualMachine(manufacturer: String?, model: String?): Boolean? {
        // When both inputs are null the haystack is " ", which is blank, so the result is null.
        // Manufacturer "Oracle Corporation" with model "VirtualBox" contains "virtualbox" and
        // gives true.
        val haystack = ((manufacturer ?: "") + " " + (model ?: "")).lowercase()
        if (haystack.isBlank()) return null
        val markers = listOf("vmware", "virtualbox", "vbox", "qemu", "kvm", "hyper-v", "parallels", "xen")
        return markers.any { it in haystack }
    }

    private fun log(message: String) {
        // Messages go to standard output with a fixed prefix.
        println("[HardwareFingerprint] $message")
    }
}
