package app.esewa.login

import com.selvario.components.payment.esewa.models.EsewaLoginResponse

/**
 * In-memory store for data shared between the eSewa payment screens.
 */
object EsewaSession {
    var basicAuth: String = ""
    var loginResponse: EsewaLoginResponse? = null
    var cookie: String = ""
    var merchantAuthToken: String = ""
    /**
     * Restores every field to its starting value so one payment's data is not reused.
     */
    fun clear() {
        basicAuth = ""
        loginResponse = null
        cookie = ""
        merchantAuthToken = ""
    }
}
