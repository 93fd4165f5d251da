/*
 * Collects device details once, then keeps returning their device id.
 */
package app.device

object DeviceIdHolder {
    private val deviceIdLazy = lazy { DeviceDetailsCollector.collectDetails().deviceId }
    fun getDeviceId(): String = deviceIdLazy.value
}
