package app.dpop

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.header
import io.ktor.http.encodedPath

/**
 * Top-level DPoP plugin instance to be used with `install(DpopPlugin)`
 */
val DpopPlugin: ClientPlugin<DpopConfig> = createClientPlugin(
    name = "DPoP",
    createConfiguration = ::DpopConfig
) {
    install(this)
}

private fun install(builder: ClientPluginBuilder<DpopConfig>) {
    // These are read once at install. The two lambdas run on every request, so each proof sees the
    // current token and thumbprint.
    val provider = builder.pluginConfig.provider
    val accessTokenProvider = builder.pluginConfig.accessTokenProvider
    val thumbprintProvider = builder.pluginConfig.thumbprintProvider

    // Any URL containing "/i/nonce" gets no DPoP header.
    builder.onRequest { request, _ ->
        val method = request.method.value
        // Complete request URL
        val fullUrlString = request.url.buildString()

        // Skip attestation headers for nonce requests
        if (fullUrlString.contains("/i/nonce")) return@onRequest

        // Encoded path of the request
        val path = request.url.encodedPath.let { if (it.startsWith("/")) it else "/$it" }
        val scheme = request.url.protocol.name
        val host = request.url.host
        val port = request.url.port
        val portPart = if (port == 80 || port == 443 || port == 0) "" else ":$port"
        // scheme://host[:port]/path, with the default ports left out
        val requestUri = "$scheme://$host$portPart$path"

        // Prefer explicit token set on the request, fallback to configured provider
        val accessToken = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: accessTokenProvider()

        val thumbprint = thumbprintProvider()

        // onRequest waits for this suspending call, so the request is not sent until the proof
        // exists.
        val proof = provider.createProof(
            httpMethod = method,
            requestUri = requestUri,
            thumbprint = thumbprint,
            accessToken = accessToken
        )
        request.header("DPoP", proof)
    }
}
