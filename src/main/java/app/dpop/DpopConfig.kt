package app.dpop

class DpopConfig {
    /**
     * This must be set before the plugin is installed, because an unset lateinit throws when it is
     * read.
     */
    lateinit var provider: AttestationProvider
    // Access token used when the request carries no Bearer token
    var accessTokenProvider: () -> String? = {
        null
    }
    // Thumbprint passed into each proof; empty unless set
    var thumbprintProvider: () -> String = {
        ""
    }
}
