/*
 * Reads host facts through OSHI, JNA and JVM properties, and wraps each kind in a small class with
 * nullable getters. The object holds one lazily created SystemInfo, and hardware and os are taken
 * from it on every access. Each probe method builds a new wrapper. Disk, Gpu, Network, Battery and
 * the others that hold an OSHI object read from it when a getter is called. MemoryInfo, CpuInfo
 * and Component copy their numbers when they are built. Getters for values OSHI does not give
 * return null or a fixed value.
 */
package probe

import app.hardware.VirtualMachineDetector
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import java.io.File
import oshi.SystemInfo
import oshi.hardware.Baseboard
import oshi.hardware.ComputerSystem
import oshi.hardware.GraphicsCard
import oshi.hardware.NetworkIF
import oshi.hardware.PowerSource
import oshi.software.os.OSFileStore
import oshi.software.os.OSProcess
import oshi.software.os.OperatingSystem

/**
 * This machine's system facts for the full device inventory, read through OSHI. Each probe reads
 * the system afresh; a value the platform does not expose is null.
 */
object SystemProbe {
    /**
     * Created on first use and then shared by every probe.
     */
    private val system by lazy { SystemInfo() }
    private val hardware get() = system.hardware
    private val os get() = system.operatingSystem

    /**
     * Counts as a virtual machine when the detector reports at least one sign.
     */
    fun isVirtualMachine(): Boolean = VirtualMachineDetector.detect().isNotEmpty()

    /**
     * Always returns a wrapper, even though the type allows null.
     */
    fun osInfo(): OsInfo? = OsInfo(os)

    /**
     * Copies the figures once; usedMemory and freeSwap are computed from them later.
     */
    fun memoryInfo(): MemoryInfo? = hardware.memory.let { m ->
        MemoryInfo(m.total, m.available, m.virtualMemory.swapTotal, m.virtualMemory.swapUsed)
    }

    /**
     * Blocks the caller for the 200 ms load sample.
     */
    fun cpuInfo(): CpuInfo? {
        val cpu = hardware.processor
        // Load over a short sampling window, one value per logical processor, in percent.
        val loads = cpu.getProcessorCpuLoad(200L).map { (it * 100).toFloat() }
        // Frequencies are in hertz, one per logical processor, and this array may be shorter than
        // loads.
        val freqs = cpu.currentFreq
        val id = cpu.processorIdentifier
        // Core count follows loads. Hertz becomes MHz by dividing by 1_000_000, so 2_400_000_000
        // gives 2400. A zero, a negative or a missing frequency gives null.
        val cores = loads.indices.map { i ->
            CpuCore("cpu$i", id.vendor, id.name, freqs.getOrNull(i)?.takeIf { it > 0 }?.div(1_000_000), loads[i])
        }
        // Global usage is the mean of the per-core percents, so [20, 40] gives 30. It is null when
        // there are no cores.
        return CpuInfo(loads.takeIf { it.isNotEmpty() }?.average()?.toFloat(), cpu.physicalProcessorCount, cores)
    }

    /**
     * Passing true lists only local file stores.
     */
    fun disks(): List<Disk> = os.fileSystem.getFileStores(true).map { Disk(it) }

    /**
     * A reading of 0 or below is treated as no sensor and gives an empty list; otherwise there is
     * one "CPU" component.
     */
    fun components(): List<Component> =
        hardware.sensors.cpuTemperature.takeIf { it > 0 }?.let { listOf(Component("CPU", it.toFloat())) } ?: emptyList()

    fun gpus(): List<Gpu> = hardware.graphicsCards.map { Gpu(it) }

    /**
     * Passing false leaves out local interfaces such as loopback.
     */
    fun networks(): List<Network> = hardware.getNetworkIFs(false).map { Network(it) }

    /**
     * Reports only the user of the current process.
     */
    fun users(): List<User> = listOf(User(os.currentProcess))

    fun motherboard(): Motherboard? = Motherboard(hardware.computerSystem.baseboard)

    fun product(): Product? = Product(hardware.computerSystem)

    /**
     * Uses the first power source only; with none it gives null.
     */
    fun batteryInfo(): Battery? = hardware.powerSources.firstOrNull()?.let { Battery(it) }

    /**
     * Reads the same interface list as networks.
     */
    fun connectivityInfo(): Connectivity? = Connectivity(hardware.getNetworkIFs(false))

    /** Seconds since the last user input; only Windows exposes it here. */
    fun idleTime(): Long? {
        // Other platforms always get null.
        if (!Platform.isWindows()) return null
        val info = WinUser.LASTINPUTINFO()
        // A failed call gives null instead of a number.
        if (!User32.INSTANCE.GetLastInputInfo(info)) return null
        // Both values are millisecond tick counts. A tick count of 125_000 with last input at
        // 120_000 gives 5000 ms, which divides to 5 seconds.
        return (Kernel32.INSTANCE.GetTickCount() - info.dwTime.toLong()) / 1000
    }

    class OsInfo(private val os: OperatingSystem) {
        fun name(): String? = os.family
        fun kernelVersion(): String? = os.versionInfo.buildNumber
        fun osVersion(): String? = os.versionInfo.version
        /**
         * Joins the family with the text form of the version info.
         */
        fun longOsVersion(): String? = "${os.family} ${os.versionInfo}"
        fun hostName(): String? = os.networkParams.hostName
        /**
         * Uses the ID= line of /etc/os-release with quotes removed, so ID="ubuntu" gives ubuntu.
         * Without the file or the line, it falls back to the lowercased OS family.
         */
        fun distributionId(): String? = File("/etc/os-release").takeIf { it.isFile }?.readLines()
            ?.firstOrNull { it.startsWith("ID=") }?.removePrefix("ID=")?.trim('"') ?: os.family.lowercase()
        /**
         * This is the JVM's architecture, which can differ from the OS's.
         */
        fun architecture(): String? = System.getProperty("os.arch")
        fun uptime(): Long? = os.systemUptime
        fun bootTime(): Long? = os.systemBootTime
    }

    /**
     * Stores the four numbers read once by memoryInfo.
     */
    class MemoryInfo(private val total: Long, private val available: Long, private val swapTotal: Long, private val swapUsed: Long) {
        fun totalMemory(): Long? = total
        /**
         * 16 GiB total with 6 GiB available gives 10 GiB used.
         */
        fun usedMemory(): Long? = total - available
        /**
         * Free and available both report the available figure.
         */
        fun freeMemory(): Long? = available
        fun availableMemory(): Long? = available
        fun totalSwap(): Long? = swapTotal
        fun usedSwap(): Long? = swapUsed
        /**
         * 8 GiB of swap with 2 GiB used gives 6 GiB free.
         */
        fun freeSwap(): Long? = swapTotal - swapUsed
    }

    class CpuInfo(private val global: Float?, private val physicalCores: Int, private val cores: List<CpuCore>) {
        fun globalUsage(): Float? = global
        fun physicalCoreCount(): Int? = physicalCores
        fun cores(): List<CpuCore> = cores
    }

    /**
     * mhz is null when the frequency was missing or not positive.
     */
    class CpuCore(private val name: String, private val vendor: String?, private val brand: String?, private val mhz: Long?, private val load: Float?) {
        fun name(): String? = name
        fun vendorId(): String? = vendor
        fun brand(): String? = brand
        fun frequency(): Long? = mhz
        fun usage(): Float? = load
    }

    class Disk(private val store: OSFileStore) {
        fun deviceName(): String? = store.volume
        fun fileSystem(): String? = store.type
        fun mountPoint(): String? = store.mount
        fun totalSpace(): Long? = store.totalSpace
        fun availableSpace(): Long? = store.usableSpace
        fun kind(): String? = store.description
        /**
         * Looks for "removable" in the store description, ignoring case.
         */
        fun isRemovable(): Boolean? = store.description.contains("removable", ignoreCase = true)
        /**
         * Matches only an exact "ro" option, so "ro,relatime" is true and "rw,nosuid" is false.
         */
        fun isReadOnly(): Boolean? = store.options.split(',').contains("ro")
    }

    /**
     * Holds one temperature reading; the limit getters always return null.
     */
    class Component(private val label: String, private val temperature: Float) {
        fun label(): String? = label
        fun temperature(): Float? = temperature
        fun maxKnownTemp(): Float? = null
        fun criticalTemp(): Float? = null
    }

    /**
     * Getters that OSHI does not fill return null, and description repeats the card name.
     */
    class Gpu(private val card: GraphicsCard) {
        fun name(): String? = card.name
        fun dedicatedVideoMemory(): Long? = card.vRam
        fun dedicatedSystemMemory(): Long? = null
        fun sharedSystemMemory(): Long? = null
        fun usedMemory(): Long? = null
        fun availableMemory(): Long? = null
        fun vendor(): String? = card.vendor
        fun driverVersion(): String? = card.versionInfo
        fun driverDate(): String? = null
        fun deviceId(): String? = card.deviceId
        fun vendorId(): String? = null
        fun subsystemId(): String? = null
        fun revision(): String? = null
        fun description(): String? = card.name
    }

    /**
     * Each counter comes straight from the OSHI interface object.
     */
    class Network(private val nif: NetworkIF) {
        fun interfaceName(): String? = nif.name
        fun totalReceived(): Long? = nif.bytesRecv
        fun totalTransmitted(): Long? = nif.bytesSent
        fun packetsReceived(): Long? = nif.packetsRecv
        fun packetsTransmitted(): Long? = nif.packetsSent
        fun errorsOnReceived(): Long? = nif.inErrors
        fun errorsOnTransmitted(): Long? = nif.outErrors
        fun macAddress(): String? = nif.macaddr
        fun maxTransmissionUnit(): Long? = nif.mtu
    }

    /** The user this program runs as. */
    class User(private val process: OSProcess) {
        fun id(): String? = process.userID
        fun groupId(): String? = process.groupID
        fun name(): String? = process.user
        /**
         * Gives a one-element list, or an empty list when the group is null.
         */
        fun groups(): List<String> = listOfNotNull(process.group)
    }

    class Motherboard(private val board: Baseboard) {
        fun assetTag(): String? = null
        /**
         * The board name comes from its model.
         */
        fun name(): String? = board.model
        fun serialNumber(): String? = board.serialNumber
        fun vendor(): String? = board.manufacturer
        fun version(): String? = board.version
    }

    /**
     * family, sku and version always return null.
     */
    class Product(private val system: ComputerSystem) {
        fun family(): String? = null
        fun name(): String? = system.model
        fun serialNumber(): String? = system.serialNumber
        fun sku(): String? = null
        fun uuid(): String? = system.hardwareUUID
        fun vendor(): String? = system.manufacturer
        fun version(): String? = null
    }

    class Battery(private val power: PowerSource) {
        /**
         * OSHI gives the charge as a fraction, so 0.8 becomes 80.0.
         */
        fun charge(): Float? = (power.remainingCapacityPercent * 100).toFloat()
        /**
         * Charging is checked before discharging, and a source on line power that is doing neither
         * reads "Full".
         */
        fun state(): String = when {
            power.isCharging -> "Charging"
            power.isDischarging -> "Discharging"
            power.isPowerOnLine -> "Full"
            else -> "Unknown"
        }
        fun isPresent(): Boolean? = true
        /**
         * A negative count, which marks it as unknown, gives null.
         */
        fun cycleCount(): Int? = power.cycleCount.takeIf { it >= 0 }
        fun designCapacity(): Float? = power.designCapacity.toFloat()
        fun fullChargeCapacity(): Float? = power.maxCapacity.toFloat()
        fun currentCapacity(): Float? = power.currentCapacity.toFloat()
        /**
         * A reading of 0 or below gives null.
         */
        fun voltage(): Float? = power.voltage.takeIf { it > 0 }?.toFloat()
        fun temperature(): Float? = power.temperature.takeIf { it > 0 }?.toFloat()
        fun technology(): String? = power.chemistry
        /**
         * Health is full capacity over design capacity in percent, so 45000 over 50000 gives 90.0.
         * A design capacity of 0 or below gives null.
         */
        fun health(): Float? = power.designCapacity.takeIf { it > 0 }?.let { power.maxCapacity * 100f / it }
        fun vendor(): String? = power.manufacturer
        fun model(): String? = power.deviceName
        fun serialNumber(): String? = power.serialNumber
        /**
         * Reports the estimate only while charging and only when it is positive.
         */
        fun timeToFull(): Long? = power.timeRemainingEstimated.takeIf { power.isCharging && it > 0 }?.toLong()
        /**
         * Reports the estimate only while discharging and only when it is positive.
         */
        fun timeToEmpty(): Long? = power.timeRemainingEstimated.takeIf { power.isDischarging && it > 0 }?.toLong()
    }

    /** Connected when an interface that is up has an address; the type is that interface's kind. */
    class Connectivity(interfaces: List<NetworkIF>) {
        /**
         * Takes the first interface in list order that is up and has an IPv4 or IPv6 address; it
         * is chosen once, when the object is built.
         */
        private val active = interfaces.firstOrNull {
            it.ifOperStatus == NetworkIF.IfOperStatus.UP && (it.iPv4addr.isNotEmpty() || it.iPv6addr.isNotEmpty())
        }
        fun isConnected(): Boolean? = active != null
        /**
         * ifType uses the IANA interface-type numbers. No active interface gives "None", and types
         * other than the two below give "Other".
         */
        fun connectionType(): String = when (active?.ifType) {
            null -> "None"
            6 -> "Ethernet"
            71 -> "WiFi"
            else -> "Other"
        }
    }
}
