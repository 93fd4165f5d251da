package app.dpop

/**
 * Singleton holder for the desktop [AttestationProvider] implementation.
 * Uses a thread-safe lazy delegate to guarantee single initialization.
 */
private val instance: AttestationProvider by lazy {
    // The lazy delegate is synchronized, so the constructor and its key setup run once, on the
    // first getDefaultInstance call.
    createInstance()
}

/**
 * Returns the desktop Windows-backed [AttestationProvider] singleton.
 *
 * @return The singleton [AttestationProvider].
 */
fun getDefaultInstance(): AttestationProvider = instance

private fun createInstance(): WinHardwareSecurity {
    return WinHardwareSecurity()
}
