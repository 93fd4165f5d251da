/*
 * Immutable OTP screen snapshot; all flags start false, the code empty and no error set.
 */
package app.otp

import com.selvario.models.ErrorData

data class OtpUiState(
    val isContinueLoading: Boolean = false,
    val isContinueEnabled: Boolean = false,
    val isFilled: Boolean = false,
    val otp: String ="",
    val isFinished: Boolean = false,
    val isVerified: Boolean = false,
    val errorMessage: ErrorData? = null
)
