/*
 * Serializes collected device details to JSON once, default-valued fields included, and returns
 * that cached string on later calls.
 */
package app.device

import com.selvario.models.DeviceDetails
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DeviceDetailsJson {
    private val json = Json { encodeDefaults = true }
    private val detailsJsonLazy = lazy { json.encodeToString<DeviceDetails>(DeviceDetailsCollector.collectDetails()) }
    fun getDeviceDetailsJson(): String = detailsJsonLazy.value
}
