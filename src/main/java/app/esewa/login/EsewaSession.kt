package app.esewa.login

import com.selvario.components.payment.esewa.models.EsewaLoginResponse

/**
 * In-memory store for data shared between the eSewa payment screens.
 */
object EsewaSession {
    var merchantToken: String = ""
    var loginResponse: EsewaLoginResponse? = null
    var paymentAmount: String = ""
    var productId: String = ""
    /**
     * Restores every field to its starting value so one payment's data is not reused.
     */
    fun clear() {
        merchantToken = ""
        loginResponse = null
        paymentAmount = ""
        productId = ""
    }
}
