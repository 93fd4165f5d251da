/*
 * Drives the eSewa verification-code step of a payment. Payment parameters come from the
 * navigation route, and the login held in EsewaSession seeds the UI state and starts the code
 * countdown. verifyOtp submits the payment. A returned reference id leads submitTransaction to
 * post a transaction record to callbackUrl. The UI reads state for rendering and collects
 * eventFlow for the final PaymentResult. Expiry, success, a terminal error and cancel all check or
 * set paymentResultEmitted and then clear EsewaSession, so a later path stays silent once one of
 * them has produced an outcome.
 */
package app.esewa.login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.result.ApiResult
import com.selvario.components.payment.esewa.models.EsewaEnvironment
import com.selvario.components.payment.esewa.models.EsewaPaymentConfirmResponse
import com.selvario.components.payment.esewa.models.EsewaTransactionDetails
import com.selvario.components.payment.esewa.models.EsewaTransactionMessage
import com.selvario.components.payment.esewa.models.EsewaTransactionResponse
import com.selvario.home.navigation.EsewaConfirm
import com.selvario.models.ErrorData
import app.esewa.EsewaApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.platform.currentPlatform

class EsewaPaymentViewModel(
    private val repository: EsewaApiClient,
    savedStateHandle: SavedStateHandle?,
) : ViewModel() {

    /**
     * With no SavedStateHandle there is no route, so every field below falls back: amount "0",
     * empty strings, environment "test" and a null thumbnailUrl.
     */
    private val confirm = savedStateHandle?.toRoute<EsewaConfirm>()

    val amount: String = confirm?.amount ?: "0"
    val productName: String = confirm?.productName ?: ""
    val productId: String = confirm?.productId ?: ""
    val callbackUrl: String = confirm?.callbackUrl ?: ""
    val environment: String = confirm?.environment ?: "test"
    val thumbnailUrl: String? = confirm?.thumbnailUrl
    /**
     * Derived once from the route's environment string; its baseUrl is where verifyOtp submits the
     * payment.
     */
    val esewaEnvironment: EsewaEnvironment = EsewaEnvironment.fromString(environment)

    private val _state = MutableStateFlow(EsewaConfirmUiState())
    val state: StateFlow<EsewaConfirmUiState> = _state.asStateFlow()

    /**
     * Buffered, so a result sent before the screen starts collecting waits instead of being
     * dropped; receiveAsFlow hands each result to a single collector once.
     */
    private val _events = Channel<PaymentResult>(Channel.BUFFERED)
    val eventFlow: Flow<PaymentResult> = _events.receiveAsFlow()

    /**
     * Cancelled on restart, after a successful submit, on terminal error, on cancel and in
     * onCleared.
     */
    private var timerJob: Job? = null

    // Guards against sending more than one final payment result.
    private var paymentResultEmitted = false

    /**
     * With no stored login, loginResponse stays null and verifyOtp returns without doing anything.
     */
    init {
        val loginResponse = EsewaSession.loginResponse
        if (loginResponse != null) {
            _state.update {
                it.copy(
                    loginResponse = loginResponse,
                    isOtpRequired = loginResponse.isOtpRequired,
                )
            }
            if (loginResponse.isOtpRequired) {
                startTimer(loginResponse.currentTimeOfTimer)
            }
        }
    }

    fun updateOtp(value: String) {
        // An invalid value is ignored as a whole, so typing into "12345a" keeps the previous text,
        // while "" passes and clears the field.
        if (value.length <= 6 && value.all { it.isDigit() }) {
            _state.update { it.copy(otpText = value, fieldError = null) }
        }
    }

    /**
     * Whole seconds are taken by integer division: 90500 ms gives 90, but 500 ms gives 0, so the
     * loop is skipped and the code expires at once.
     */
    private fun startTimer(durationMs: Long) {
        timerJob?.cancel()
        // Without a given duration the code stays valid for 300 seconds.
        val seconds = if (durationMs > 0) (durationMs / 1000).toInt() else 300
        _state.update { it.copy(otpCountdownSeconds = seconds) }
        // Each tick waits one second, then publishes the remaining count; reaching zero expires
        // the verification, while cancelling the job during delay stops it before expiry.
        timerJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                delay(1000)
                remaining--
                _state.update { it.copy(otpCountdownSeconds = remaining) }
            }
            expireVerification()
        }
    }

    private fun expireVerification() {
        // If success, cancel or a terminal error already produced the outcome, expiry is ignored.
        if (paymentResultEmitted) return
        paymentResultEmitted = true
        EsewaSession.clear()
        viewModelScope.launch {
            _events.send(PaymentResult.Failure("Verification code expired. Please start the payment again."))
        }
    }

    fun verifyOtp() {
        val current = _state.value
        val loginResponse = current.loginResponse ?: return
        if (paymentResultEmitted) return
        // When no code is required, the current otpText is submitted as it is, even if short or
        // empty.
        if (current.isOtpRequired && current.otpText.length < 6) {
            _state.update { it.copy(fieldError = "Please enter the 6-digit verification code") }
            return
        }
        // The request uses the state snapshot read above, so edits made while it runs are not
        // sent.
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, fieldError = null, errorMessage = null) }
            when (val result = repository.submitPayment(
                baseUrl = esewaEnvironment.baseUrl,
                otp = current.otpText,
                totalAmount = amount,
                productId = productId,
                productName = productName,
                callbackUrl = callbackUrl,
                environment = environment,
                identifier = loginResponse.identifier,
                basicAuth = EsewaSession.basicAuth,
                cookie = EsewaSession.cookie,
                merchantAuthToken = EsewaSession.merchantAuthToken,
            )) {
                is ApiResult.SuccessResult<*> -> {
                    // A success response counts as paid only when it carries both transaction
                    // details and a reference id; otherwise it is handled as a wrong code.
                    val payment = result.data as EsewaPaymentConfirmResponse?
                    val details = payment?.transactionDetails
                    val referenceId = details?.referenceId
                    if (details != null && referenceId != null) {
                        // The flag is set before the callback runs, so a late timer expiry or
                        // cancel cannot send a second result.
                        paymentResultEmitted = true
                        timerJob?.cancel()
                        _state.update {
                            it.copy(
                                isLoading = false,
                                isVerifyingCallback = true,
                                errorMessage = null,
                                referenceId = referenceId,
                                date = details.date,
                            )
                        }
                        submitTransaction(referenceId, details.date, details)
                    } else {
                        // Prefers errorMessage, then message, then the default text; the entry is
                        // cleared and the error marked terminal, so dismissing it ends the
                        // payment.
                        val msg = payment?.errorMessage ?: payment?.message ?: "Incorrect verification code. Please try again."
                        _state.update {
                            it.copy(
                                isLoading = false,
                                otpText = "",
                                errorMessage = ErrorData("Verification Failed", msg),
                                isTerminalError = true,
                            )
                        }
                    }
                }
                is ApiResult.ErrorResult -> {
                    // Not terminal: dismissing it leaves the flow open, so the user can retry
                    // while the countdown keeps running.
                    val msg = result.errorMessage ?: "Payment failed"
                    val title = result.title ?: "Payment Failed"
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(title, msg),
                            isTerminalError = false,
                        )
                    }
                }
                else -> {
                    // Any other result only stops the loading indicator.
                    _state.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Reports the finished payment to the merchant's callback. The outcome of that call, not the
     * earlier submit, decides whether Success or Failure is sent.
     */
    private fun submitTransaction(referenceId: String, date: String?, details: EsewaTransactionDetails) {
        viewModelScope.launch {
            try {
                val merchantName = _state.value.loginResponse?.merchantName
                val message = EsewaTransactionMessage(
                    successMessage = "Your transaction has been completed.",
                    technicalSuccessMessage = "Your transaction has been completed.",
                )
                // The running platform's name in lower case is sent as the record's source.
                val platform = currentPlatform().name.lowercase()
                val response = EsewaTransactionResponse(
                    productId = productId,
                    productName = productName,
                    totalAmount = amount,
                    code = "00",
                    message = message,
                    transactionDetails = details,
                    merchantName = merchantName,
                    source = platform,
                )
                when (val result = repository.checkTransaction(callbackUrl, response)) {
                    is ApiResult.SuccessResult<*> -> {
                        _state.update { it.copy(isVerifyingCallback = false, isSuccess = true) }
                        _events.send(PaymentResult.Success(referenceId, amount, date))
                    }
                    is ApiResult.ErrorResult -> {
                        _state.update { it.copy(isVerifyingCallback = false, isSuccess = false) }
                        _events.send(PaymentResult.Failure(result.errorMessage ?: "Verification failed"))
                    }
                    else -> {
                        _state.update { it.copy(isVerifyingCallback = false, isSuccess = false) }
                        _events.send(PaymentResult.Failure("Verification failed"))
                    }
                }
                // The session is cleared after any of the three outcomes above.
                EsewaSession.clear()
            } catch (e: Exception) {
                _state.update { it.copy(isVerifyingCallback = false, isSuccess = false) }
                _events.send(PaymentResult.Failure(e.message ?: "Verification failed"))
                EsewaSession.clear()
            }
        }
    }

    /**
     * Called when the user dismisses an error. It always clears the error fields, and only a
     * terminal error turns into a final Failure.
     */
    fun reportPaymentError() {
        val current = _state.value
        // Read before the update below, which wipes these fields.
        val isTerminal = current.isTerminalError
        val errorMessage = current.errorMessage?.message
        _state.update {
            it.copy(
                fieldError = null,
                errorMessage = null,
                isTerminalError = false,
            )
        }
        if (isTerminal) {
            // Repeated dismissals, or a dismissal after another final result, send nothing more.
            if (paymentResultEmitted) return
            paymentResultEmitted = true
            timerJob?.cancel()
            EsewaSession.clear()
            viewModelScope.launch {
                _events.send(PaymentResult.Failure(errorMessage ?: "Payment failed"))
            }
        }
    }

    /**
     * Sends Cancelled only when no other final result came first, and it drops the stored login.
     */
    fun cancelPayment() {
        if (paymentResultEmitted) return
        paymentResultEmitted = true
        timerJob?.cancel()
        EsewaSession.clear()
        viewModelScope.launch {
            _events.send(PaymentResult.Cancelled)
        }
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
    }
}
