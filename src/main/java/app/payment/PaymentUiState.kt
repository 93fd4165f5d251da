/*
 * Holds in one immutable value what a payment flow shows: loading and verifying flags, the gateway
 * list with a separate slot for each gateway kind, the eSewa and Apple initiation responses, the
 * verification outcome and the manual-payment sheet and submission progress. No code here keeps
 * these fields consistent with one another.
 */
package app.payment

import com.selvario.models.ApplePaymentInitiateResponse
import com.selvario.models.ESewaPaymentInitiateResponse
import com.selvario.models.ErrorData
import com.selvario.models.ManualPaymentChannel
import com.selvario.models.PaymentGateway

/**
 * Every property defaults to false or null, so PaymentUiState() is an idle state with nothing
 * loaded. As a data class, it is changed with copy, which returns a new instance, and equality
 * compares every field.
 */
data class PaymentUiState(

    val isLoading: Boolean = false,
    val paymentGateways: List<PaymentGateway>? = null,
    val eSewaPaymentConfigKey: PaymentGateway? = null,
    val khaltiPaymentConfigKey: PaymentGateway? = null,
    val eSewaPaymentConfig: ESewaPaymentInitiateResponse? = null,
    val whatsappPaymentConfigKey: PaymentGateway? = null,
    val callPaymentConfigKey: PaymentGateway? = null,
    val applePaymentConfigKey: PaymentGateway? = null,
    val applePaymentConfig: ApplePaymentInitiateResponse? = null,
    val errorMessage: ErrorData? = null,
    val isVerifying: Boolean = false,
    val verificationSuccess: Boolean = false,
    val verificationError: String? = null,
    val manualPaymentConfigKey: PaymentGateway? = null,
    // Manual payment
    val showManualPaymentSheet: Boolean = false,
    val selectedManualChannel: ManualPaymentChannel? = null,
    val isCheckingManualStatus: Boolean = false,
    val manualSubmissionStatus: String? = null,
    val manualRejectionReason: String? = null,
    val isSubmittingManualPayment: Boolean = false,
    val manualSubmissionError: String? = null,
    val manualSubmissionSuccess: Boolean = false,

)
