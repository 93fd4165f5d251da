/*
 * Drives the eSewa payment splash. It reads the payment route arguments from the SavedStateHandle,
 * asks EsewaApiClient for a merchant auth token as soon as it is created, and reports progress
 * through a StateFlow of EsewaSplashUiState. A usable token ends loading and sends one
 * NavigateWithParams to the login route, carrying the token and the payment fields. An unusable
 * token or a failed call ends loading with an error, and any other result only ends loading. The
 * screen must collect eventFlow for the navigation to be delivered, and may call startPayment to
 * retry or hideLoading to dismiss the error.
 */
package app.esewa.login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import app.esewa.EsewaApiClient
import app.nav.NavAction
import app.nav.NavRoute
import app.result.ApiResult
import app.storage.Clock
import com.selvario.components.payment.esewa.models.EsewaEnvironment
import com.selvario.home.navigation.EsewaPaymentFlow
import com.selvario.models.ErrorData
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the eSewa payment splash screen.
 *
 * Fetches the merchant auth token, then navigates to [NavRoute.ESEWA_LOGIN].
 */
class EsewaSplashViewModel(
    private val paymentService: EsewaApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {


    /**
     * Without a SavedStateHandle every field takes its fallback: TEST environment, amount "0", empty strings,
     * null thumbnail.
     */
    private val paymentFlow = savedStateHandle?.let { it.toRoute<EsewaPaymentFlow>() }
    /**
     * merchantId and merchantSecret are sent to fetchMerchant; when missing they become empty
     * strings, never null.
     */
    val merchantId        = paymentFlow?.merchantId.orEmpty()
    val merchantSecret    = paymentFlow?.merchantSecret.orEmpty()
    private val isLive    = paymentFlow?.isProduction ?: false

    // Payment parameters forwarded with the login navigation
    val amount            = paymentFlow?.amount ?: "0"
    /**
     * An absent productName or productId is an empty string, so the navigation map always holds a
     * non-null value for them.
     */
    val productName       = paymentFlow?.productName ?: ""
    val productId         = paymentFlow?.productId ?: ""
    /**
     * callbackUrl is sent to fetchMerchant as brandId and is also forwarded to the login route
     * unchanged.
     */
    val callbackUrl       = paymentFlow?.callbackUrl ?: ""
    /**
     * thumbnailUrl stays nullable here and becomes an empty string only when it is put into the
     * navigation parameters.
     */
    val thumbnailUrl      = paymentFlow?.thumbnailUrl

    /**
     * Only an explicit isProduction of true selects LIVE.
     */
    val environment = if (isLive) EsewaEnvironment.LIVE else EsewaEnvironment.TEST

    private val _uiState = MutableStateFlow(EsewaSplashUiState())
    /**
     * Read-only view of the state; only this class changes it, through update.
     */
    val uiStateFlow = _uiState.asStateFlow()

    /**
     * Rendezvous channel: send suspends until collected, and each navigation goes to one collector
     * instead of being replayed like state.
     */
    private val _eventChannel = Channel<NavAction>()
    val eventFlow = _eventChannel.receiveAsFlow()

    init {
        // The fetch begins on creation; startPayment can be called again to retry.
        startPayment()
    }

    fun startPayment() {
        // Each call launches its own coroutine in viewModelScope; earlier launches are not
        // cancelled by a new one, and all are cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Clears an earlier error so a retry shows the loader again.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // Sets the shortest time, in milliseconds, that the loader stays on screen.
            val minLoadingTimeMs = 600L
            // Read before the fetch so that elapsedTime below covers only the network call.
            val startTime = Clock.currentTimeMillis()

            // Fetch the merchant auth token
            val result = paymentService.fetchMerchant(
                baseUrl       = environment.baseUrl,
                merchantId    = merchantId,
                merchantSecret = merchantSecret,
                brandId       = callbackUrl,
                environment   = environment.name.lowercase()
            )

            // Keep the loader visible for at least minLoadingTimeMs
            val elapsedTime = Clock.currentTimeMillis() - startTime
            // For example, a 250 ms fetch waits another 350 ms; one taking 600 ms or more adds no
            // wait.
            if (elapsedTime < minLoadingTimeMs) delay(minLoadingTimeMs - elapsedTime)

            // Any ApiResult that is neither success nor error falls to the last branch, which
            // clears loading without setting an error or navigating.
            when (result) {
                is ApiResult.SuccessResult -> {
                    val data = result.data
                    // Null-safe reads: a success with null data has no token and no messages, so
                    // it reaches the error branch with the fixed "Failed to initialize payment"
                    // text.
                    val merchantAuthToken = data?.merchantAuthToken
                    val messageTitle = data?.message?.successMessage
                    // For example, token "" with no success message gives messageNull false,
                    // because "" is neither null nor "N/A", yet isNullOrEmpty then fails and the
                    // error branch runs.
                    val messageNull = messageTitle == null &&
                            (merchantAuthToken == null || merchantAuthToken == "N/A")

                    // A usable token already makes messageNull false, so success depends on the
                    // token being non-empty and not "N/A".
                    if (!messageNull && !merchantAuthToken.isNullOrEmpty() && merchantAuthToken != "N/A") {
                        _uiState.update { it.copy(isLoading = false, errorMessage = null) }
                        // Sent after the state update, so the loader is already off when
                        // navigation arrives; environment goes lowercase, so LIVE becomes "live".
                        _eventChannel.send(NavAction.NavigateWithParams(
                            NavRoute.ESEWA_LOGIN,
                            mapOf(
                                "merchantAuthToken" to merchantAuthToken,
                                "amount"           to amount,
                                "productName"      to productName,
                                "productId"        to productId,
                                "callbackUrl"      to callbackUrl,
                                "environment"      to environment.name.lowercase(),
                                "thumbnailUrl"     to (thumbnailUrl ?: "")
                            )
                        ))
                    } else {
                        // Falls back from errorMessage to technicalErrorMessage to a fixed text.
                        val errorMsg = data?.message?.errorMessage
                            ?: data?.message?.technicalErrorMessage
                            ?: "Failed to initialize payment"
                        // In this branch the title is always the fixed "Error"; only the
                        // ErrorResult branch uses a server title.
                        _uiState.update { it.copy(isLoading = false, errorMessage = ErrorData("Error", errorMsg)) }
                    }
                }

                is ApiResult.ErrorResult -> {
                    // A missing title or message from the server gets a fixed default.
                    _uiState.update {
                        it.copy(
                            isLoading    = false,
                            errorMessage = ErrorData(result.title ?: "Error", result.errorMessage ?: "eSewa Server Error")
                        )
                    }
                }

                else -> _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Leaves any running fetch and the event channel untouched.
     */
    fun hideLoading() {
        // Only the error is cleared; isLoading keeps its value.
        _uiState.update { it.copy(errorMessage = null) }
    }
}
