/*
 * Gathers a snapshot of the machine's hardware and operating system through OSHI and copies each
 * reading into the app's own model classes, so callers never handle OSHI types. One
 * HardwareAbstractionLayer, built when the object is first used, backs every hardware getter,
 * while the operating system getter creates its own SystemInfo on each call. Each getter reads its
 * values at call time and maps them field by field, turning OSHI enums into their names and arrays
 * into lists. getAllHardwareInfo calls the getters one after another and bundles their results
 * into a single record.
 */
package app.hardware

import app.diagnostics.DeviceFormFactorBridge
import com.selvario.models.AllHardwareInfo
import com.selvario.models.BaseboardInfo
import com.selvario.models.ComputerSystemInfo
import com.selvario.models.DiskStoreInfo
import com.selvario.models.DisplayInfo
import com.selvario.models.FileSystemInfo
import com.selvario.models.FirmwareInfo
import com.selvario.models.FormFactorInfo
import com.selvario.models.GraphicsCardInfo
import com.selvario.models.InternetProtocolStatsInfo
import com.selvario.models.LogicalProcessorInfo
import com.selvario.models.LogicalVolumeGroupInfo
import com.selvario.models.MemoryInfo
import com.selvario.models.NetworkIFInfo
import com.selvario.models.OSFileStoreInfo
import com.selvario.models.OSVersionInfoData
import com.selvario.models.OperatingSystemInfo
import com.selvario.models.PartitionInfo
import com.selvario.models.PhysicalMemoryInfo
import com.selvario.models.PhysicalProcessorInfo
import com.selvario.models.PowerSourceInfo
import com.selvario.models.ProcessorCacheInfo
import com.selvario.models.ProcessorIdentifierInfo
import com.selvario.models.ProcessorInfo
import com.selvario.models.SensorsInfo
import com.selvario.models.SoundCardInfo
import com.selvario.models.TcpStatsInfo
import com.selvario.models.UdpStatsInfo
import com.selvario.models.UsbDeviceInfo
import com.selvario.models.VirtualMemoryInfo
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.UsbDevice
import oshi.software.os.InternetProtocolStats

/**
 * A Kotlin object, so there is one shared instance; its only state is the hardware reference
 * below, so the getters can be called in any order.
 */
object HardwareCollector {
    /**
     * Created once, on first access to the object, and reused by every hardware getter;
     * getOperatingSystemInfo does not use it.
     */
    private val hardware: HardwareAbstractionLayer = SystemInfo().hardware

    /**
     * Firmware and baseboard records are read through the same computerSystem reference, so all
     * three parts describe one machine.
     */
    fun getComputerSystemInfo(): ComputerSystemInfo {
        val cs = hardware.computerSystem
        return ComputerSystemInfo(
            manufacturer = cs.manufacturer,
            model = cs.model,
            serialNumber = cs.serialNumber,
            hardwareUUID = cs.hardwareUUID,
            firmware = FirmwareInfo(
                manufacturer = cs.firmware.manufacturer,
                name = cs.firmware.name,
                description = cs.firmware.description,
                version = cs.firmware.version,
                releaseDate = cs.firmware.releaseDate
            ),
            baseboard = BaseboardInfo(
                manufacturer = cs.baseboard.manufacturer,
                model = cs.baseboard.model,
                version = cs.baseboard.version,
                serialNumber = cs.baseboard.serialNumber
            )
        )
    }

    /**
     * Used memory is not stored but can be derived as total minus available, for example
     * 17,179,869,184 total and 4,294,967,296 available gives 12,884,901,888 bytes in use.
     */
    fun getMemoryInfo(): MemoryInfo {
        val mem = hardware.memory
        val vm = mem.virtualMemory
        return MemoryInfo(
            total = mem.total,
            available = mem.available,
            pageSize = mem.pageSize,
            virtualMemory = VirtualMemoryInfo(
                swapTotal = vm.swapTotal,
                swapUsed = vm.swapUsed,
                virtualMax = vm.virtualMax,
                virtualInUse = vm.virtualInUse,
                swapPagesIn = vm.swapPagesIn,
                swapPagesOut = vm.swapPagesOut
            ),
            physicalMemory = mem.physicalMemory.map { pm ->
                PhysicalMemoryInfo(
                    bankLabel = pm.bankLabel,
                    capacity = pm.capacity,
                    clockSpeed = pm.clockSpeed,
                    manufacturer = pm.manufacturer,
                    memoryType = pm.memoryType,
                    partNumber = pm.partNumber,
                    serialNumber = pm.serialNumber
                )
            }
        )
    }

    /**
     * Produces one PowerSourceInfo per source OSHI reports, and an empty list if there are none.
     * capacityUnits is stored as its enum name, and manufactureDate becomes a string only when
     * present, so a missing date stays null.
     */
    fun getPowerSources(): List<PowerSourceInfo> =
        hardware.powerSources.map { ps ->
            PowerSourceInfo(
                name = ps.name,
                deviceName = ps.deviceName,
                remainingCapacityPercent = ps.remainingCapacityPercent,
                timeRemainingEstimated = ps.timeRemainingEstimated,
                timeRemainingInstant = ps.timeRemainingInstant,
                powerUsageRate = ps.powerUsageRate,
                voltage = ps.voltage,
                amperage = ps.amperage,
                isPowerOnLine = ps.isPowerOnLine,
                isCharging = ps.isCharging,
                isDischarging = ps.isDischarging,
                capacityUnits = ps.capacityUnits.name,
                currentCapacity = ps.currentCapacity,
                maxCapacity = ps.maxCapacity,
                designCapacity = ps.designCapacity,
                cycleCount = ps.cycleCount,
                chemistry = ps.chemistry,
                manufactureDate = ps.manufactureDate?.toString(),
                manufacturer = ps.manufacturer,
                serialNumber = ps.serialNumber,
                temperature = ps.temperature
            )
        }

    /**
     * The read and write fields are running counters, and timeStamp is the moment they were
     * sampled. A caller can get a rate from two snapshots, for example readBytes rising from
     * 1,000,000 to 3,000,000 over 2,000 ms of timeStamp gives 1,000,000 bytes per second.
     * Partitions are nested under their disk.
     */
    fun getDiskStores(): List<DiskStoreInfo> =
        hardware.diskStores.map { ds ->
            DiskStoreInfo(
                name = ds.name,
                model = ds.model,
                serial = ds.serial,
                size = ds.size,
                reads = ds.reads,
                readBytes = ds.readBytes,
                writes = ds.writes,
                writeBytes = ds.writeBytes,
                currentQueueLength = ds.currentQueueLength,
                transferTime = ds.transferTime,
                timeStamp = ds.timeStamp,
                partitions = ds.partitions.map { p ->
                    PartitionInfo(
                        identification = p.identification,
                        name = p.name,
                        type = p.type,
                        uuid = p.uuid,
                        size = p.size,
                        major = p.major,
                        minor = p.minor,
                        mountPoint = p.mountPoint
                    )
                }
            )
        }

    /**
     * The physical and logical volume collections are handed over as OSHI returns them, without
     * copying them into new lists.
     */
    fun getLogicalVolumeGroups(): List<LogicalVolumeGroupInfo> =
        hardware.logicalVolumeGroups.map { lvg ->
            LogicalVolumeGroupInfo(
                name = lvg.name,
                physicalVolumes = lvg.physicalVolumes,
                logicalVolumes = lvg.logicalVolumes
            )
        }

    /**
     * The flag is passed straight to OSHI and defaults to true, so local interfaces are included
     * unless a caller passes false. The address, mask and prefix arrays are turned into lists in
     * their original order, so any index pairing between them is kept.
     */
    fun getNetworkInterfaces(includeLocalInterfaces: Boolean = true): List<NetworkIFInfo> =
        hardware.getNetworkIFs(includeLocalInterfaces).map { nif ->
            NetworkIFInfo(
                name = nif.name,
                index = nif.index,
                displayName = nif.displayName,
                ifAlias = nif.ifAlias,
                ifOperStatus = nif.ifOperStatus.name,
                mtu = nif.mtu,
                macaddr = nif.macaddr,
                iPv4addr = nif.iPv4addr.toList(),
                subnetMasks = nif.subnetMasks.toList(),
                iPv6addr = nif.iPv6addr.toList(),
                prefixLengths = nif.prefixLengths.toList(),
                ifType = nif.ifType,
                ndisPhysicalMediumType = nif.ndisPhysicalMediumType,
                isConnectorPresent = nif.isConnectorPresent,
                bytesRecv = nif.bytesRecv,
                bytesSent = nif.bytesSent,
                packetsRecv = nif.packetsRecv,
                packetsSent = nif.packetsSent,
                inErrors = nif.inErrors,
                outErrors = nif.outErrors,
                inDrops = nif.inDrops,
                collisions = nif.collisions,
                speed = nif.speed,
                timeStamp = nif.timeStamp,
                isKnownVmMacAddr = nif.isKnownVmMacAddr
            )
        }

    /**
     * Only the raw EDID bytes are kept, one list per display; nothing here parses them.
     */
    fun getDisplays(): List<DisplayInfo> =
        hardware.displays.map { display ->
            DisplayInfo(edid = display.edid.toList())
        }

    /**
     * All three values come from one sensors reference read at call time; the fan speeds array
     * becomes a list in the same order.
     */
    fun getSensors(): SensorsInfo {
        val s = hardware.sensors
        return SensorsInfo(
            cpuTemperature = s.cpuTemperature,
            fanSpeeds = s.fanSpeeds.toList(),
            cpuVoltage = s.cpuVoltage
        )
    }

    /**
     * The tree flag is forwarded to OSHI unchanged. toUsbDeviceInfo recurses through
     * connectedDevices, so nesting is kept at every depth OSHI returns.
     */
    fun getUsbDevices(tree: Boolean = false): List<UsbDeviceInfo> =
        hardware.getUsbDevices(tree).map { it.toUsbDeviceInfo() }

    /**
     * Copies the three text fields of each sound card with no conversion.
     */
    fun getSoundCards(): List<SoundCardInfo> =
        hardware.soundCards.map { sc ->
            SoundCardInfo(name = sc.name, driverVersion = sc.driverVersion, codec = sc.codec)
        }

    /**
     * Copies each graphics card unchanged, including its vRam figure.
     */
    fun getGraphicsCards(): List<GraphicsCardInfo> =
        hardware.graphicsCards.map { gc ->
            GraphicsCardInfo(
                name = gc.name,
                deviceId = gc.deviceId,
                vendor = gc.vendor,
                versionInfo = gc.versionInfo,
                vRam = gc.vRam
            )
        }

    /**
     * The identifier, frequencies, logical and physical processors, caches and counters are all
     * read through the single p reference. currentFreq and the processor lists keep OSHI's order,
     * and cache type is stored as its enum name.
     */
    fun getProcessorInfo(): ProcessorInfo {
        val p = hardware.processor
        val id = p.processorIdentifier
        return ProcessorInfo(
            processorIdentifier = ProcessorIdentifierInfo(
                vendor = id.vendor,
                name = id.name,
                family = id.family,
                model = id.model,
                stepping = id.stepping,
                processorID = id.processorID,
                identifier = id.identifier,
                isCpu64bit = id.isCpu64bit,
                vendorFreq = id.vendorFreq,
                microarchitecture = id.microarchitecture
            ),
            maxFreq = p.maxFreq,
            currentFreq = p.currentFreq.toList(),
            logicalProcessors = p.logicalProcessors.map { lp ->
                LogicalProcessorInfo(
                    processorNumber = lp.processorNumber,
                    physicalProcessorNumber = lp.physicalProcessorNumber,
                    physicalPackageNumber = lp.physicalPackageNumber,
                    numaNode = lp.numaNode,
                    processorGroup = lp.processorGroup
                )
            },
            physicalProcessors = p.physicalProcessors.map { pp ->
                PhysicalProcessorInfo(
                    physicalPackageNumber = pp.physicalPackageNumber,
                    physicalProcessorNumber = pp.physicalProcessorNumber,
                    efficiency = pp.efficiency,
                    idString = pp.idString
                )
            },
            processorCaches = p.processorCaches.map { pc ->
                ProcessorCacheInfo(
                    level = pc.level,
                    associativity = pc.associativity,
                    lineSize = pc.lineSize,
                    cacheSize = pc.cacheSize,
                    type = pc.type.name
                )
            },
            featureFlags = p.featureFlags,
            logicalProcessorCount = p.logicalProcessorCount,
            physicalProcessorCount = p.physicalProcessorCount,
            physicalPackageCount = p.physicalPackageCount,
            contextSwitches = p.contextSwitches,
            interrupts = p.interrupts
        )
    }

    /**
     * Builds a new SystemInfo on every call instead of using the shared hardware field, so each
     * call reads the operating system through a fresh instance.
     */
    fun getOperatingSystemInfo(): OperatingSystemInfo {
        val os = SystemInfo().operatingSystem
        val vi = os.versionInfo
        // getFileStores is called with true below, which in OSHI limits the result to local file
        // stores.
        val fs = os.fileSystem
        // The TCP and UDP figures for IPv4 and IPv6 are converted below by the private extension
        // functions at the end of the object.
        val netStats = os.internetProtocolStats

        // computerId comes from DeviceFingerprint and vm from VirtualMachineDetector, and neither
        // is computed here. connections is always set to null, so no connection list is ever
        // collected by this path.
        return OperatingSystemInfo(
            family = os.family,
            manufacturer = os.manufacturer,
            version = OSVersionInfoData(
                version = vi.version,
                codeName = vi.codeName,
                buildNumber = vi.buildNumber
            ),
            processCount = os.processCount,
            threadCount = os.threadCount,
            bitness = os.bitness,
            systemUptime = os.systemUptime,
            systemBootTime = os.systemBootTime,
            computerId = DeviceFingerprint.fingerprint(),
            isElevated = os.isElevated,
            fileSystem = FileSystemInfo(
                fileStores = fs.getFileStores(true).map { store ->
                    OSFileStoreInfo(
                        name = store.name,
                        volume = store.volume,
                        label = store.label,
                        logicalVolume = store.logicalVolume,
                        mount = store.mount,
                        description = store.description,
                        type = store.type,
                        options = store.options,
                        uuid = store.uuid,
                        freeSpace = store.freeSpace,
                        usableSpace = store.usableSpace,
                        totalSpace = store.totalSpace,
                        freeInodes = store.freeInodes,
                        totalInodes = store.totalInodes
                    )
                },
                openFileDescriptors = fs.openFileDescriptors,
                maxFileDescriptors = fs.maxFileDescriptors,
                maxFileDescriptorsPerProcess = fs.maxFileDescriptorsPerProcess
            ),
            vm = VirtualMachineDetector.detect(),
            internetProtocolStats = InternetProtocolStatsInfo(
                tcpV4 = netStats.tcPv4Stats.toTcpStatsInfo(),
                tcpV6 = netStats.tcPv6Stats.toTcpStatsInfo(),
                udpV4 = netStats.udPv4Stats.toUdpStatsInfo(),
                udpV6 = netStats.udPv6Stats.toUdpStatsInfo(),
                connections = null
            )
        )
    }

    /**
     * Passes the form factor request straight to DeviceFormFactorBridge and returns its result
     * unchanged.
     */
    fun getFormFactorInfo(): FormFactorInfo =
        DeviceFormFactorBridge.getFormFactorInfo()

    /**
     * Kotlin evaluates these arguments from top to bottom, so the getters run in the order
     * written. DeviceFingerprint.fingerprint() is called twice per snapshot, once here and once
     * inside getOperatingSystemInfo. Any exception thrown by a getter propagates, and no partial
     * result is returned.
     */
    fun getAllHardwareInfo(): AllHardwareInfo = AllHardwareInfo(
        computerSystem        = getComputerSystemInfo(),
        processor             = getProcessorInfo(),
        identifier            = DeviceFingerprint.fingerprint(),
        memory                = getMemoryInfo(),
        powerSources          = getPowerSources(),
        diskStores            = getDiskStores(),
        logicalVolumeGroups   = getLogicalVolumeGroups(),
        networkIFs            = getNetworkInterfaces(),
        displays              = getDisplays(),
        sensors               = getSensors(),
        usbDevices            = getUsbDevices(),
        soundCards            = getSoundCards(),
        graphicsCards         = getGraphicsCards(),
        operatingSystem       = getOperatingSystemInfo(),
        formFactor            = getFormFactorInfo()
    )

    /**
     * The arguments are positional, so their order must match the TcpStatsInfo constructor. Moving
     * one field, on either side, would silently swap two values of the same type.
     */
    private fun InternetProtocolStats.TcpStats.toTcpStatsInfo(): TcpStatsInfo = TcpStatsInfo(
        connectionsEstablished,
        connectionsActive,
        connectionsPassive,
        connectionFailures,
        connectionsReset,
        segmentsSent,
        segmentsReceived,
        segmentsRetransmitted,
        inErrors,
        outResets
    )

    /**
     * The four UDP counters are positional as well and must stay in the same order as the
     * UdpStatsInfo constructor parameters.
     */
    private fun InternetProtocolStats.UdpStats.toUdpStatsInfo(): UdpStatsInfo = UdpStatsInfo(
        datagramsSent,
        datagramsReceived,
        datagramsNoPort,
        datagramsReceivedErrors
    )

    // Recursively maps the device and every device attached to it
    private fun UsbDevice.toUsbDeviceInfo(): UsbDeviceInfo = UsbDeviceInfo(
        name = name,
        vendor = vendor,
        vendorId = vendorId,
        productId = productId,
        serialNumber = serialNumber,
        uniqueDeviceId = uniqueDeviceId,
        connectedDevices = connectedDevices.map { it.toUsbDeviceInfo() }
    )
}
