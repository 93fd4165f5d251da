/*
 * Gathers one snapshot of a machine's hardware and operating system into a single serializable
 * record, using lists where a component can occur several times.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Serialization needs every nested field type to be serializable too.
 */
@Serializable
data class AllHardwareInfo(
    val computerSystem: ComputerSystemInfo,
    val processor: ProcessorInfo,
    val identifier: String,
    val memory: MemoryInfo,
    val powerSources: List<PowerSourceInfo>,
    val diskStores: List<DiskStoreInfo>,
    val logicalVolumeGroups: List<LogicalVolumeGroupInfo>,
    val networkIFs: List<NetworkIFInfo>,
    val displays: List<DisplayInfo>,
    val sensors: SensorsInfo,
    val usbDevices: List<UsbDeviceInfo>,
    val soundCards: List<SoundCardInfo>,
    val graphicsCards: List<GraphicsCardInfo>,
    val operatingSystem: OperatingSystemInfo,
    val formFactor: FormFactorInfo,
)
