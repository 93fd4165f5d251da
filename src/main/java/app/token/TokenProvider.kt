/*
 * Every property reads its value again on each access. The three device values come from
 * DeviceSecurity at call time and the key from the system property, so a change to either shows on
 * the next read.
 */
package app.token

import security.DeviceSecurity

/**
 * The request values of security.DeviceSecurity, for the PDF notes' requests, and the Base64
 * AES key of crypto.AesCtrCipher. The key is not held in this repository: it is read from the
 * system property token.key and is empty when that is not set.
 */
object TokenProvider {
    val deviceId: List<Long>? get() = DeviceSecurity.deviceId()
    val componentData: String? get() = DeviceSecurity.componentData()
    val authToken: String? get() = DeviceSecurity.authToken()
    val key: String get() = System.getProperty("token.key") ?: ""
}
