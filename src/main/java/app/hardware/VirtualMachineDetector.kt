/*
 * Joins OSHI's system, baseboard and CPU identifiers into one lowercase string and matches it
 * against a fixed marker table. Only when no marker matches does it fall back to scanning network
 * interfaces.
 */
package app.hardware

import oshi.SystemInfo

/**
 * Names the hypervisor when this machine looks like a virtual machine (vendor strings of the
 * system, board and CPU, or a network card with a known VM MAC prefix); empty when none is seen.
 */
object VirtualMachineDetector {
    private val markers = listOf(
        "vmware" to "VMware", "virtualbox" to "VirtualBox", "kvm" to "KVM", "qemu" to "QEMU",
        "xen" to "Xen", "hyper-v" to "Hyper-V", "virtual machine" to "Hyper-V", "parallels" to "Parallels",
        "bochs" to "Bochs", "bhyve" to "bhyve", "amazon ec2" to "Amazon EC2", "google compute engine" to "Google Compute Engine",
    )

    fun detect(): String {
        val hardware = SystemInfo().hardware
        val system = hardware.computerSystem
        val text = listOf(
            system.manufacturer, system.model, system.baseboard.manufacturer, system.baseboard.model,
            hardware.processor.processorIdentifier.name
        ).joinToString(" ").lowercase()
        // Markers are tried in list order and the first substring hit wins, so text containing
        // both kvm and qemu reports KVM.
        markers.firstOrNull { text.contains(it.first) }?.let { return it.second }
        return if (hardware.getNetworkIFs(false).any { it.isKnownVmMacAddr }) "Virtual machine (VM MAC address)" else ""
    }
}
