/*
 * Builds one NucleusFullDeviceInfo snapshot of the machine by calling each SystemProbe query once,
 * in a fixed order, and copying every accessor of its result into the matching Nucleus model. All
 * copying is positional, so each argument list must follow its model's constructor order. Failures
 * go through log to standard output and leave a null field or an empty list. The battery,
 * connectivity and idle time come last, after the hardware lists.
 */
package app.hardware

import com.selvario.models.NucleusBatteryInfo
import com.selvario.models.NucleusComponentInfo
import com.selvario.models.NucleusConnectivityInfo
import com.selvario.models.NucleusCpuCoreInfo
import com.selvario.models.NucleusCpuInfo
import com.selvario.models.NucleusDiskInfo
import com.selvario.models.NucleusFullDeviceInfo
import com.selvario.models.NucleusGpuInfo
import com.selvario.models.NucleusMemoryInfo
import com.selvario.models.NucleusMotherboardInfo
import com.selvario.models.NucleusNetworkInterfaceInfo
import com.selvario.models.NucleusOsInfo
import com.selvario.models.NucleusProductInfo
import com.selvario.models.NucleusUserInfo

import probe.SystemProbe

/**
 * Stateless, so every collect() call re-queries SystemProbe and nothing is cached between calls.
 */
object FullDeviceInfoCollector {

    /**
     * Each probe runs in its own runCatching, so one failing probe only blanks its own field.
     * Single objects become null and lists become empty, and collect() itself does not throw from
     * these probe calls.
     */
    fun collect(): NucleusFullDeviceInfo {

        // A failed VM check is reported as false, not null, and unlike every other probe its
        // failure is not logged.
        val isVm = runCatching { SystemProbe.isVirtualMachine() }.getOrDefault(false)

        // Kotlin's runCatching catches every Throwable, including Errors, so a probe that cannot
        // load still ends up in the log line below.
        val osInfo = runCatching {
            // If the probe returns null, the field is null with no log line, so a null here can
            // mean "absent" as well as "failed".
            SystemProbe.osInfo()?.let {
                // Positional arguments: two accessors of the same type in the wrong order would
                // still compile, so the order must be checked against NucleusOsInfo's constructor.
                NucleusOsInfo(
                    it.name(),
                    it.kernelVersion(),
                    it.osVersion(),
                    it.longOsVersion(),
                    it.hostName(),
                    it.distributionId(),
                    it.architecture(),
                    it.uptime(),
                    it.bootTime()
                )
            }
        }.onFailure { log("osInfo failed: ${it.message}") }.getOrNull()

        // Memory and swap figures are passed as the probe returns them, with no unit conversion,
        // so the model keeps the probe's units.
        val memoryInfo = runCatching {
            SystemProbe.memoryInfo()?.let {
                NucleusMemoryInfo(
                    it.totalMemory(),
                    it.usedMemory(),
                    it.freeMemory(),
                    it.availableMemory(),
                    it.totalSwap(),
                    it.usedSwap(),
                    it.freeSwap()
                )
            }
        }.onFailure { log("memoryInfo failed: ${it.message}") }.getOrNull()

        // globalUsage and physicalCoreCount come from the cpu object itself, and the core list
        // keeps the probe's core order.
        val cpuInfo = runCatching {
            // Cores are mapped inside the same runCatching, so one throwing core accessor drops
            // the whole cpuInfo, not just that core.
            SystemProbe.cpuInfo()?.let { cpu ->
                NucleusCpuInfo(
                    cpu.globalUsage(),
                    cpu.physicalCoreCount(),
                    cpu.cores().map { c ->
                        NucleusCpuCoreInfo(
                            c.name(),
                            c.vendorId(),
                            c.brand(),
                            c.frequency(),
                            c.usage()
                        )
                    }
                )
            }
        }.onFailure { log("cpuInfo failed: ${it.message}") }.getOrNull()

        val disks = runCatching {
            // For list probes, an exception in any element's accessor discards the whole list, and
            // the result is indistinguishable from a machine reporting zero entries.
            SystemProbe.disks().map {
                // Unlike the battery state and connection type below, kind is passed as returned,
                // without toString().
                NucleusDiskInfo(
                    it.deviceName(),
                    it.fileSystem(),
                    it.mountPoint(),
                    it.totalSpace(),
                    it.availableSpace(),
                    it.kind(),
                    it.isRemovable(),
                    it.isReadOnly()
                )
            }
        }.onFailure { log("disks failed: ${it.message}") }.getOrDefault(emptyList())

        // Each component keeps its label and three temperature readings exactly as the probe
        // reports them.
        val components = runCatching {
            SystemProbe.components().map {
                NucleusComponentInfo(
                    it.label(),
                    it.temperature(),
                    it.maxKnownTemp(),
                    it.criticalTemp()
                )
            }
        }.onFailure { log("components failed: ${it.message}") }.getOrDefault(emptyList())

        // Fourteen accessors are copied per GPU, in constructor order; with this many positional
        // fields, the order matters most here.
        val gpus = runCatching {
            SystemProbe.gpus().map {
                NucleusGpuInfo(
                    it.name(),
                    it.dedicatedVideoMemory(),
                    it.dedicatedSystemMemory(),
                    it.sharedSystemMemory(),
                    it.usedMemory(),
                    it.availableMemory(),
                    it.vendor(),
                    it.driverVersion(),
                    it.driverDate(),
                    it.deviceId(),
                    it.vendorId(),
                    it.subsystemId(),
                    it.revision(),
                    it.description()
                )
            }
        }.onFailure { log("gpus failed: ${it.message}") }.getOrDefault(emptyList())

        // Counters are copied as current values; nothing here computes differences between calls.
        val networks = runCatching {
            SystemProbe.networks().map {
                NucleusNetworkInterfaceInfo(
                    it.interfaceName(),
                    it.totalReceived(),
                    it.totalTransmitted(),
                    it.packetsReceived(),
                    it.packetsTransmitted(),
                    it.errorsOnReceived(),
                    it.errorsOnTransmitted(),
                    it.macAddress(),
                    it.maxTransmissionUnit()
                )
            }
        }.onFailure { log("networks failed: ${it.message}") }.getOrDefault(emptyList())

        // Each user contributes its name, id, group id and groups, in NucleusUserInfo's
        // constructor order.
        val users = runCatching {
            SystemProbe.users().map {
                NucleusUserInfo(
                    it.name(),
                    it.id(),
                    it.groupId(),
                    it.groups()
                )
            }
        }.onFailure { log("users failed: ${it.message}") }.getOrDefault(emptyList())

        // Like osInfo, a null motherboard result and a failed probe both end as null, and only the
        // failure is logged.
        val motherboard = runCatching {
            SystemProbe.motherboard()?.let {
                NucleusMotherboardInfo(
                    it.assetTag(),
                    it.name(),
                    it.serialNumber(),
                    it.vendor(),
                    it.version()
                )
            }
        }.onFailure { log("motherboard failed: ${it.message}") }.getOrNull()

        // Product carries its own serialNumber alongside sku and uuid, separate from the
        // motherboard's serialNumber.
        val product = runCatching {
            SystemProbe.product()?.let {
                NucleusProductInfo(
                    it.name(),
                    it.family(),
                    it.serialNumber(),
                    it.sku(),
                    it.uuid(),
                    it.version(),
                    it.vendor()
                )
            }
        }.onFailure { log("product failed: ${it.message}") }.getOrNull()

// ── Battery ───────────────────────────────────────────────────────────────

        val battery = runCatching {
            SystemProbe.batteryInfo()?.let {
                // The state is stored as its toString() text, so the model's value depends on that
                // enum or object's string form.
                NucleusBatteryInfo(
                    it.charge(),
                    it.state().toString(),

                    it.isPresent(),

                    it.cycleCount(),

                    it.designCapacity(),

                    it.fullChargeCapacity(),

                    it.currentCapacity(),

                    it.voltage(),

                    it.temperature(),

                    it.technology(),

                    it.health(),

                    it.vendor(),

                    it.model(),

                    it.serialNumber(),

                    it.timeToFull(),

                    it.timeToEmpty()
                )
            }
        }.onFailure { log("batteryInfo failed: ${it.message}") }.getOrNull()

        // Only the connected flag and the connection type are kept from the connectivity probe.
        val connectivity = runCatching {
            SystemProbe.connectivityInfo()?.let {
                // The connection type is likewise flattened to its toString() text.
                NucleusConnectivityInfo(
                    it.isConnected(),
                    it.connectionType().toString()
                )
            }
        }.onFailure { log("connectivityInfo failed: ${it.message}") }.getOrNull()

        // A failure leaves idleTimeSeconds null, while a successful probe passes its value through
        // unchanged.
        val idleTimeSeconds = runCatching { SystemProbe.idleTime() }.onFailure { log("idleTime failed: ${it.message}") }.getOrNull()

        // The ninth argument (displays) is not collected here.
        return NucleusFullDeviceInfo(
            isVm,
            osInfo,
            memoryInfo,
            cpuInfo,
            disks,
            components,
            gpus,
            networks,
            null,
            users,
            motherboard,
            product,
            battery,
            connectivity,
            idleTimeSeconds
        )
    }

    /**
     * Output goes to standard output with a fixed prefix, and only the exception message is
     * printed, so a null message prints as "null" and the stack trace is lost.
     */
    private fun log(msg: String) {
        // Each call prints one line; nothing is collected or returned to the caller.
        println("[NucleusFingerprint] $msg")
    }
}
