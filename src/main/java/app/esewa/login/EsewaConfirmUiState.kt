/*
 * Immutable state for the eSewa confirm screen: loading and callback-check flags, the login
 * response, OTP input with a 300-second default countdown, errors, and the success reference and
 * date.
 */
package app.esewa.login

import com.selvario.components.payment.esewa.models.EsewaLoginResponse
import com.selvario.models.ErrorData

data class EsewaConfirmUiState(
    val isLoading: Boolean = false,
    val isVerifyingCallback: Boolean = false,
    val loginResponse: EsewaLoginResponse? = null,
    val otpText: String = "",
    val otpCountdownSeconds: Int = 300,
    val isOtpRequired: Boolean = true,
    val fieldError: String? = null,
    val errorMessage: ErrorData? = null,
    val isTerminalError: Boolean = false,
    val isSuccess: Boolean = false,
    val referenceId: String? = null,
    val date: String? = null
)
