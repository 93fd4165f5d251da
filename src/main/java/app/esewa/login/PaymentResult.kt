/*
 * Models a payment's outcome as exactly one of three closed cases.
 */
package app.esewa.login

sealed class PaymentResult {
    /**
     * Only date may be null.
     */
    data class Success(val referenceId: String, val amount: String, val date: String?) : PaymentResult()
    data class Failure(val message: String) : PaymentResult()
    data object Cancelled : PaymentResult()
}
