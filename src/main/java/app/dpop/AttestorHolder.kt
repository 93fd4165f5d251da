package app.dpop

// Platform-specific attestor factory for macOS.

private val lazyAttestor = lazy {
    createAttestor()
}

/**
 * Built on first access and shared afterwards. lazy synchronizes by default, so only one instance
 * exists across threads.
 */
val attestor: AttestationProvider get() = lazyAttestor.value

/**
 * Create platform-specific attestation provider for macOS.
 */
private fun createAttestor(): MacHardwareAttestor {
    return MacHardwareAttestor()
}
