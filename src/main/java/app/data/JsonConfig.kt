/*
 * Shared Json that skips unknown keys, accepts loose syntax, coerces bad values to defaults and
 * writes defaults.
 */
package app.data

import kotlinx.serialization.json.Json

/**
 * The project's one Json: the HTTP clients, the caches and the stand-in server all use it.
 */
object JsonConfig {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }
}
