package app.dpop

import app.platform.Platform
import app.platform.currentPlatform

/**
 * Creates the attestation provider for the current platform
 */
fun createAttestationProvider(): AttestationProvider {
    // Only Mac gets MacHardwareAttestor; every other platform uses WinHardwareSecurity.
    return when (currentPlatform()) {
        Platform.Mac -> attestor
        else -> getDefaultInstance()
    }
}
