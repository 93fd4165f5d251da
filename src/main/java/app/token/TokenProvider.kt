package app.token

import security.DeviceSecurity

/**
 * The request values of security.DeviceSecurity under the names the PDF notes use, and the Base64
 * AES key of crypto.AesCtrCipher. The key is not held in this repository: it is read from the
 * system property token.key and is empty when that is not set.
 */
object TokenProvider {
    val values: List<Long>? get() = DeviceSecurity.deviceId()
    val firstCode: String? get() = DeviceSecurity.componentData()
    val secondCode: String? get() = DeviceSecurity.authToken()
    val key: String get() = System.getProperty("token.key") ?: ""
}
