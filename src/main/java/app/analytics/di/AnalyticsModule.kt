/*
 * Wires the analytics chain into Koin: one lenient Json feeds both the upload HttpClient and
 * EventStore, that client plus an ErrorMapper feed TrackEventSender, and EventStore plus sender
 * feed ScreenEventTracker. KeyValueStore and ErrorMapper are not defined here, so another loaded
 * module must supply them or the first lookup fails.
 */
package app.analytics.di

import analytics.events.ScreenEventTracker
import app.auth.NetworkModule
import app.error.ErrorMapper
import app.network.TrackEventSender
import app.storage.EventStore
import app.storage.FileStore
import app.storage2.KeyValueStore
import app.viewmodel.SessionViewModel
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin DI module for analytics.
 *
 * Provides:
 * - [Json] with the analytics settings
 * - [HttpClient] for event uploads
 * - [FileStore]
 * - [EventStore]
 * - [TrackEventSender] for sending events
 * - [ScreenEventTracker]
 * - [SessionViewModel], created anew on each lookup
 *
 * The analytics [Json] and [HttpClient] are registered under their own qualifiers.
 */

private val analyticsJsonQualifier = named("analytics_json")
private val analyticsClientQualifier = named("analytics_client")

fun getModule() = analyticsModule

private val analyticsModule = module {
    registerDefinitions()
}

private fun Module.registerDefinitions() {
    single<Json>(analyticsJsonQualifier) {
        createJson()
    }

    single<HttpClient>(analyticsClientQualifier) {
        // The qualifier picks the analytics Json; a plain get() would look for an unqualified Json
        // definition instead.
        createHttpClient(get(), get(analyticsJsonQualifier))
    }

    single<FileStore> {
        createFileStore()
    }

    single<EventStore> {
        createEventStore(get(analyticsJsonQualifier), get())
    }

    single<TrackEventSender> {
        // Gets the qualified analytics client, not an unqualified HttpClient.
        createEventSender(get(analyticsClientQualifier), get())
    }

    single<ScreenEventTracker> {
        createEventTracker(get(), get())
    }

    // Each lookup builds a new SessionViewModel, but all of them share the single
    // ScreenEventTracker.
    factory<SessionViewModel> {
        createSessionViewModel(get())
    }
}

/** Settings of the analytics [Json] instance. */
private fun configureJson(builder: JsonBuilder) {
    builder.isLenient = true
    // When decoding, nulls for non-null properties and unknown enum values fall back to the
    // property defaults.
    builder.coerceInputValues = true
    // Null properties are left out when encoding, and missing nullable fields decode as null.
    builder.explicitNulls = false
}

private fun Scope.createJson(): Json =
    Json { configureJson(this) }

private fun Scope.createHttpClient(keyValueStore: KeyValueStore,json: Json): HttpClient =
    NetworkModule.createAuthClient(keyValueStore,json)

private fun Scope.createFileStore(): FileStore =
    FileStore()

private fun Scope.createEventStore(json: Json, fileStore: FileStore): EventStore =
    EventStore(json, fileStore)

private fun Scope.createEventSender(client: HttpClient, errorMapper: ErrorMapper): TrackEventSender =
    TrackEventSender(client, errorMapper)

private fun Scope.createEventTracker(eventStore: EventStore, sender: TrackEventSender): ScreenEventTracker =
    ScreenEventTracker(eventStore, sender)

private fun Scope.createSessionViewModel(tracker: ScreenEventTracker): SessionViewModel =
    SessionViewModel(tracker)
