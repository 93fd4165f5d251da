/*
 * Runs the eSewa login screen. It reads payment details from the navigation route and keeps the
 * form in a state flow. It checks the input and sends the credentials. On success it stores the
 * session in EsewaSession, then emits a navigation event to the confirm screen. The screen
 * observes uiState and collects events, and reset clears any shown errors.
 */
package app.esewa.login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import com.selvario.components.payment.esewa.models.EsewaEnvironment
import com.selvario.components.payment.esewa.models.EsewaLoginResult
import com.selvario.home.navigation.EsewaLogin
import com.selvario.models.ErrorData
import app.crypto2.EsewaCipher
import app.esewa.EsewaApiClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.nav.NavAction
import app.nav.NavRoute
import app.result.ApiResult

class EsewaLoginViewModel(
    private val repository: EsewaApiClient,
    savedStateHandle: SavedStateHandle?
) : ViewModel() {

    /**
     * The route is decoded from the saved state, and a null handle leaves esewaLogin null, so
     * every field below falls back to its default.
     */
    private val esewaLogin = savedStateHandle?.let {
        it.toRoute<EsewaLogin>()
    }

    val merchantAuthToken: String = esewaLogin?.merchantAuthToken ?: ""
    /**
     * Without a route, the token, product fields and callback are empty strings, the amount is "0"
     * and the environment is "test".
     */
    val amount: String = esewaLogin?.amount ?: "0"
    val productName: String = esewaLogin?.productName ?: ""
    val productId: String = esewaLogin?.productId ?: ""
    val callbackUrl: String = esewaLogin?.callbackUrl ?: ""
    val thumbnailUrl: String? = esewaLogin?.thumbnailUrl

    val environment: String = esewaLogin?.environment ?: "test"
    /**
     * Its baseUrl is the server address that submitLogin sends credentials to.
     */
    val environmentConfig = EsewaEnvironment.fromString(environment)

    private val mutableUiState = MutableStateFlow(EsewaLoginUiState())
    val uiState: StateFlow<EsewaLoginUiState> = mutableUiState.asStateFlow()

    /**
     * A default Channel has no buffer, so send suspends until the screen collects the event, and
     * receiveAsFlow hands each event to one collector only.
     */
    private val eventChannel = Channel<NavAction>()
    val events: Flow<NavAction> = eventChannel.receiveAsFlow()

    private var lastCallbackReference: String = ""
    private var lastRedirectUrl: String = ""

    /**
     * Switching tabs clears the typed ID but keeps the password.
     */
    fun updateLoginTab(tab: LoginTab) {
        mutableUiState.update { it.copy(loginTab = tab, esewaId = "", fieldError = null) }
    }

    fun updateEsewaId(value: String) {
        mutableUiState.update { it.copy(esewaId = value, fieldError = null) }
    }

    fun updatePassword(value: String) {
        mutableUiState.update { it.copy(password = value, fieldError = null) }
    }

    fun updateRememberMe(value: Boolean) {
        mutableUiState.update { it.copy(rememberMe = value) }
    }

    /**
     * Checks the ID first, then the password, so only one field error shows at a time, and
     * whitespace-only input counts as blank.
     */
    fun submitLogin() {
        // The state is read before launching, so edits made after the tap do not change the
        // credentials that are sent.
        val state = mutableUiState.value
        if (state.esewaId.isBlank()) {
            mutableUiState.update { it.copy(fieldError = "Please enter your eSewa ID") }
            return
        }
        if (state.password.isBlank()) {
            mutableUiState.update { it.copy(fieldError = "Please enter your MPIN/Password") }
            return
        }

        viewModelScope.launch {
            // This also clears any field or request error left from an earlier attempt.
            mutableUiState.update { it.copy(isLoading = true, fieldError = null, errorMessage = null) }

            val loginResult = repository.login(
                baseUrl = environmentConfig.baseUrl,
                esewaId = state.esewaId,
                password = state.password,
                merchantAuthToken = merchantAuthToken,
                productName = productName,
                totalAmount = amount,
                environment = environment
            )

            when (loginResult) {
                is ApiResult.SuccessResult -> {
                    // The nullable cast lets a missing payload through, and a null payload falls
                    // to the failure branch with the default message.
                    val data = loginResult.data as EsewaLoginResult?
                    val loginResponse = data?.loginResponse
                    val cookie = data?.cookie ?: ""

                    if (loginResponse != null && loginResponse.errorMessage.isNullOrEmpty()) {
                        // The credential is built from the ID and password as typed, not from anything
                        // in the response.
                        val basicAuth = EsewaCipher.instance.basicAuth(state.esewaId, state.password)
                        mutableUiState.update {
                            it.copy(isLoading = false, errorMessage = null)
                        }

                        // These are written before the event is sent, so the session is filled in
                        // when the confirm route opens, and the merchant token travels only this
                        // way, not in the route parameters.
                        EsewaSession.loginResponse = loginResponse
                        EsewaSession.basicAuth = basicAuth
                        EsewaSession.cookie = cookie
                        EsewaSession.merchantAuthToken = merchantAuthToken

                        eventChannel.send(
                            NavAction.NavigateWithParams(
                                NavRoute.ESEWA_CONFIRM,
                                mapOf(
                                    "amount" to amount,
                                    "productName" to productName,
                                    "productId" to productId,
                                    "callbackUrl" to callbackUrl,
                                    "environment" to environment,
                                    "thumbnailUrl" to (thumbnailUrl ?: "")
                                )
                            )
                        )
                    } else {
                        // This branch runs when there is no response, which gives the default
                        // text, or when errorMessage is non-empty, which is shown as it is.
                        val errorMsg = loginResponse?.errorMessage
                            ?: loginResponse?.message
                            ?: "Invalid username or password"
                        mutableUiState.update {
                            it.copy(isLoading = false, errorMessage = ErrorData("Login Failed", errorMsg))
                        }
                    }
                }
                is ApiResult.ErrorResult -> {
                    // Missing title or message fall back to the same wording as a rejected login.
                    mutableUiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                loginResult.title ?: "Login Failed",
                                loginResult.errorMessage ?: "Invalid username or password"
                            )
                        )
                    }
                }
                else -> {
                    // Any other result only stops the spinner and shows no error.
                    mutableUiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Clears only the messages and leaves the typed ID, password and tab unchanged.
     */
    fun reset() {
        mutableUiState.update { it.copy(fieldError = null, errorMessage = null) }
    }
}
