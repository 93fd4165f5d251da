package app.dpop

import app.platform.Platform
import app.platform.PlatformDetector

/**
 * Creates the attestation provider for the current platform
 */
fun createAttestationProvider(): AttestationProvider {
    // Only Mac gets MacAttestationProvider; every other platform uses DefaultAttestationProvider.
    return when (PlatformDetector.currentPlatform()) {
        Platform.Mac -> MacAttestationProvider.getInstance()
        else -> DefaultAttestationProvider.getInstance()
    }
}
