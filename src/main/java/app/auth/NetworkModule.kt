/*
 * Builds the app's two Ktor clients on the CIO engine. Both go through configure, which adds JSON
 * content negotiation with the given Json, server-sent events, and a default request carrying the
 * base URL and a JSON content type. The auth client also adds a request timeout, the DPoP plugin,
 * the stored bearer token, and a Send hook. That hook passes each call through RetryInterceptor
 * and then reports a 401 to AuthStore.
 */
package app.auth

import app.api.ApiConfig
import app.data.JsonConfig
import app.storage2.KeyValueStore
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named

/**
 * The two HTTP clients of the app: both resolve relative paths against ApiConfig.baseUrl and send
 * JSON; the auth client also carries the session's bearer token, reports a 401 to AuthStore and
 * fails over between the base URLs as HttpRetryConfig and RetryInterceptor describe.
 */
object NetworkModule {
    /**
     * Koin qualifiers that tell the two HttpClient instances apart at injection.
     */
    val authQualifier = named("auth_client")
    val nonAuthQualifier = named("non_auth_client")

    val jsonFormat: Json = JsonConfig.json

    fun createClient(json: Json): HttpClient = HttpClient(CIO) { configure(json) }

    fun createAuthClient(store: KeyValueStore, json: Json): HttpClient = HttpClient(CIO) {
        val retryConfig = HttpRetryConfig()
        configure(json)
        install(HttpTimeout) { requestTimeoutMillis = retryConfig.timeoutMillis }
        // DPoP proof on every request, made by the attestation provider, carrying the check-in nonce.
        install(app.dpop.DpopPlugin) {
            provider = app.dpop.createAttestationProvider()
            thumbprintProvider = { store.get("dpop_nonce").orEmpty() }
        }
        // The token is read again for every request, so a token saved or cleared in the store
        // applies to the next call. A missing or empty token adds no Authorization header.
        defaultRequest { store.get("token")?.takeIf { it.isNotEmpty() }?.let { bearerAuth(it) } }
        install(createClientPlugin("Session") {
            // These are created once per client when the plugin installs and are handed to every
            // RetryInterceptor. So the mutex, the active base URL (the base URL without a trailing
            // slash) and switchedAt are shared by all of the client's calls.
            val mutex = Mutex()
            val activeBaseUrl = Ref.ObjectRef<String>().apply { element = ApiConfig.baseUrl.trimEnd('/') }
            val switchedAt = Ref.LongRef()
            on(Send) { request ->
                val call = RetryInterceptor(
                    retryConfig.retryStatusCodes, retryConfig.shouldRetry, ApiConfig.baseUrl, "",
                    Url(ApiConfig.baseUrl), Url(ApiConfig.debugBaseUrl), mutex, retryConfig.logger,
                    activeBaseUrl, switchedAt
                ).intercept(this, request)
                // This checks the response that RetryInterceptor finally returns, and the call
                // goes back to the caller either way.
                if (call.response.status == HttpStatusCode.Unauthorized) AuthStore.notifyUnauthorized()
                call
            }
        })
    }

    private fun HttpClientConfig<*>.configure(json: Json) {
        install(ContentNegotiation) { json(json) }
        install(SSE)
        defaultRequest {
            url(ApiConfig.baseUrl)
            contentType(ContentType.Application.Json)
        }
    }
}
