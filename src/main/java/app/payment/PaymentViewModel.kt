/*
 * Drives a payment screen: it reads the course, plan and product kind from the navigation route,
 * loads the gateways the backend offers, and starts whichever payment path the user picks. All
 * screen data lives in one PaymentUiState inside a MutableStateFlow and changes only through
 * copy-based updates, while one-shot navigation requests go through a Channel exposed as a flow.
 * Gateway loading starts at construction. Picking a channel then sends a navigation event directly
 * (WhatsApp, call), calls the backend first (eSewa, Apple, free enrollment), or opens a manual
 * sheet whose submission and status checks write to the same state. Most backend calls run through
 * launchJob, which tracks each job in a list until it completes.
 */
package app.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import app.api.ApiConfig
import app.network3.PaymentApi
import app.nav.NavAction
import app.nav.NavRoute
import app.platform.Platform
import app.platform.currentPlatform
import app.platform.SystemLinks
import app.purchase.ApplePurchases
import app.result.ApiResult
import com.selvario.home.navigation.Payment
import com.selvario.models.AppleVerifyRequest
import com.selvario.models.ErrorData
import com.selvario.models.ManualPaymentChannel
import com.selvario.models.PaymentMethod
import com.selvario.models.ProductKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The back stack entry may be null. In that case every route value is null and any backend call
 * that unwraps them with !! throws.
 */
class PaymentViewModel(
    private val repository: PaymentApi,
    backStackEntry: NavBackStackEntry?,
) : ViewModel() {

    /**
     * courseId, pricingPlanId and productKind each decode the route separately. With no back stack
     * entry they are all null.
     */
    val courseId = backStackEntry?.toRoute<Payment>()?.courseId
    val pricingPlanId = backStackEntry?.toRoute<Payment>()?.pricingPlanId
    val productKind = ProductKind.fromValue(backStackEntry?.toRoute<Payment>()?.type)
    /**
     * Starts with isLoading true because init launches loadGateways at once. A gateway branch, an
     * error or another non-success result clears it.
     */
    private val _state = MutableStateFlow(PaymentUiState(isLoading = true))
    val state: StateFlow<PaymentUiState> = _state.asStateFlow()
    /**
     * A rendezvous channel: each send suspends until a collector of events takes the action, and
     * receiveAsFlow hands each action to only one collector, so navigation fires once instead of
     * replaying like state.
     */
    private val _events = Channel<NavAction>()
    val events = _events.receiveAsFlow()

    /**
     * Records the channel chosen in selectChannel; only the E_SEWA and APPLE branches write it.
     */
    private var selectedChannel: PaymentMethod? = null
    /**
     * Jobs started by launchJob, held here from launch until their completion handler removes
     * them.
     */
    private val jobs = mutableListOf<Job>()
    /**
     * Property initializers above run before this block because Kotlin runs initializers and init
     * blocks in declaration order, so the route values are already decoded when loading starts.
     */
    init {
        loadGateways()
    }

    fun loadGateways() {
        // Launched directly in viewModelScope instead of through launchJob, so this job is not
        // added to jobs. No try surrounds it, so a null courseId or pricingPlanId makes the !!
        // unwraps throw.
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.fetchPaymentGateways(courseId!!, pricingPlanId!!)) {
                is ApiResult.SuccessResult -> {
                    result.data?.data?.let {
                        // Apple gateways are only offered on iOS
                        val gateways =  it.filter {
                            // Example: on Android an entry whose key maps to APPLE gives !(true &&
                            // true), so it is dropped; on iOS the platform check is false and the
                            // entry stays. Entries for every other method pass on any platform.
                            !(PaymentMethod.fromCode(it.key) == PaymentMethod.APPLE && currentPlatform() != Platform.Ios)
                        }
                        // Every matched gateway writes the same filtered list and clears
                        // isLoading. If the list is empty or result.data is null, isLoading stays
                        // true as set at the start of loadGateways.
                        gateways.forEach { gateway ->
                            when (PaymentMethod.fromCode(gateway.key)) {
                                // Each branch stores the matching gateway in its own config field,
                                // so if two entries map to the same method the later one
                                // overwrites the earlier.
                                PaymentMethod.E_SEWA -> _state.update {
                                    it.copy(isLoading = false, eSewaPaymentConfigKey = gateway, paymentGateways = gateways , errorMessage = null)
                                }

                                PaymentMethod.KHALTI -> _state.update {
                                    it.copy(isLoading = false, khaltiPaymentConfigKey = gateway, paymentGateways = gateways , errorMessage = null)

                                }

                                PaymentMethod.WHATSAPP -> {
                                    _state.update {
                                        it.copy(isLoading = false, whatsappPaymentConfigKey = gateway , paymentGateways = gateways, errorMessage = null)
                                    }
                                }

                                PaymentMethod.CALL -> {
                                    _state.update {
                                        it.copy(isLoading = false, callPaymentConfigKey = gateway, paymentGateways = gateways, errorMessage = null)
                                    }
                                }
                                PaymentMethod.APPLE -> _state.update {
                                    it.copy(isLoading = false, applePaymentConfigKey = gateway, paymentGateways = gateways, errorMessage = null)
                                }
                                PaymentMethod.MANUAL -> {
                                    _state.update {
                                        it.copy(isLoading = false, manualPaymentConfigKey = gateway, paymentGateways = gateways, errorMessage = null)
                                    }
                                    // Finding a manual gateway also starts a status lookup, so the
                                    // state receives the current submission status and rejection
                                    // reason along with the gateway list.
                                    checkManualStatus()
                                }
                                // Keys that map to no known method change nothing here, though
                                // they stay in the gateways list that other branches write.
                                null -> {}
                                else -> {
                                    // Other known methods, such as FREE, still publish the list
                                    // and clear loading without storing a config.
                                    _state.update { it.copy(isLoading = false, paymentGateways = gateways, errorMessage = null) }
                                }
                            }
                        }
                    }
                }
                is ApiResult.ErrorResult -> {
                    // A missing title or message in the error falls back to fixed text; any other
                    // non-success result only clears loading.
                    _state.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = ErrorData(
                                title = result.title ?: "Error",
                                message = result.errorMessage ?: "Failed to load course details",
                            ),
                        )
                    }
                }
                else -> _state.update { it.copy(isLoading = false) }
            }
        }
    }


    /**
     * Dispatches on the method. FREE enrolls at once; E_SEWA and APPLE ask the backend for an
     * order first; WHATSAPP and CALL only emit navigation built from config stored by
     * loadGateways; every other method, MANUAL included, does nothing here.
     */
    fun selectChannel(method: PaymentMethod) {
            when (method) {
                PaymentMethod.FREE -> enrollCourse()
                PaymentMethod.E_SEWA -> {
                    selectedChannel = PaymentMethod.E_SEWA
                    startEsewaPayment()
                }
                PaymentMethod.APPLE -> {
                    selectedChannel = PaymentMethod.APPLE
                    startApplePayment()
                }
                PaymentMethod.WHATSAPP -> {
                    // Sending happens in a coroutine because send suspends until the UI collects.
                    // A missing WhatsApp config still sends the event, with empty phoneNumber and
                    // message strings.
                    viewModelScope.launch {
                        _events.send(
                            NavAction.NavigateWithParams(
                                route = NavRoute.WHATSAPP,
                                params = mapOf(
                                    "phoneNumber" to (state.value.whatsappPaymentConfigKey?.phoneNumber ?: ""),
                                    "message" to (state.value.whatsappPaymentConfigKey?.message ?: ""),
                                )
                            )
                        )
                    }
                }
                PaymentMethod.CALL -> {
                    viewModelScope.launch {
                        // Read when the coroutine runs, so it reflects whatever loadGateways has
                        // stored by then.
                        val callConfig = state.value.callPaymentConfigKey
                        _events.send(
                            NavAction.NavigateWithParams(
                                route = NavRoute.CALL,
                                params = mapOf(
                                    "phoneNumber" to (callConfig?.phoneNumber ?: "")
                                )
                            )
                        )
                    }
                }
                else -> {}
            }

    }

    /**
     * Opens the manual payment sheet for the chosen channel and clears any earlier submission
     * error so the sheet starts without one.
     */
    fun selectManualChannel(channel: ManualPaymentChannel) {
        _state.update { it.copy(
            showManualPaymentSheet = true,
            selectedManualChannel = channel,
            manualSubmissionError = null
        ) }
    }

    /**
     * Closes the manual sheet and clears its channel and submission error; errorMessage from
     * gateway or payment calls is left unchanged.
     */
    fun dismissError() {
        _state.update {
            it.copy(
                showManualPaymentSheet = false,
                selectedManualChannel = null,
                manualSubmissionError = null
            )
        }
    }

    /**
     * Runs the lookup in a tracked job. The !! unwraps sit outside any try, so a null courseId or
     * productKind ends the job with an exception. Non-success results only clear
     * isCheckingManualStatus and leave any earlier status and rejection reason in place.
     */
    fun checkManualStatus() {
        launchJob {
            _state.update { it.copy(isCheckingManualStatus = true) }
            // The status lookup uses courseId and productKind. pricingPlanId is not passed.
            when(val result = repository.fetchManualPaymentStatus(courseId!!, productKind!!)) {
                is ApiResult.SuccessResult -> {
                    // A success with no payload sets status and rejection reason to null, which
                    // clears earlier values.
                    val data = result.data?.data
                    _state.update {
                        it.copy(
                            manualSubmissionStatus = data?.status,
                            isCheckingManualStatus = false,
                            manualRejectionReason = data?.rejectionReason
                        )
                    }

                }
                else -> _state.update { it.copy(isCheckingManualStatus = false) }
            }

        }
    }

    /**
     * Uploads a proof image with the manual payment details. In the request, transactionRef
     * becomes transactionId and note becomes channelLabel, and mimeType and fileName default to a
     * JPEG upload.
     */
    fun submitManualPayment(
        channel: String,
        transactionRef: String?,
        note: String?,
        proofBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "payment_proof.jpg",
    ){
        launchJob {
            _state.update {
                it.copy(
                    isSubmittingManualPayment = true,
                    manualSubmissionError = null
                )
            }
            // The try also covers the !! unwraps, so a missing route value is reported through
            // manualSubmissionError and does not escape the job.
            try {
                val result = repository.submitManualPayment(
                    id = courseId!!,
                    pricingPlanId = pricingPlanId!!,
                    kind = productKind!!,
                    channelType = channel,
                    transactionId = transactionRef,
                    channelLabel = note,
                    proofBytes = proofBytes,
                    contentType = mimeType,
                    fileName = fileName
                )

                when (result) {
                    is ApiResult.SuccessResult -> {
                       // When the server returns no status, the state records pending_review, so a
                       // successful upload always leaves a non-null manualSubmissionStatus.
                       val status = result.data?.data?.status
                        _state.update {
                            it.copy(
                                manualSubmissionStatus = status ?: "pending_review",
                                isSubmittingManualPayment = false,
                                manualSubmissionError = null,
                                manualSubmissionSuccess = true
                            )
                        }
                    }
                    is ApiResult.ErrorResult -> {
                        // Only the submitting flag and message change; manualSubmissionSuccess
                        // keeps its earlier value.
                        _state.update {
                            it.copy(
                                isSubmittingManualPayment = false,
                                manualSubmissionError = result.errorMessage ?: "Failed to submit payment"
                            )
                        }
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                isSubmittingManualPayment = false
                            )
                        }

                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isSubmittingManualPayment = false,
                        manualSubmissionError = e.message ?: "Something went wrong"
                    )
                }
            }
        }

    }

    /**
     * Closes the sheet after a submission and clears manualSubmissionSuccess. Status and error
     * fields stay until a later checkManualStatus or submission replaces them.
     */
    fun resetManualSubmission() {
        _state.update {
            it.copy(
                showManualPaymentSheet = false,
                selectedManualChannel = null,
                manualSubmissionSuccess = false
            )
        }
    }

    /**
     * Ends a verification in progress with a message, clearing isVerifying at the same time.
     */
    fun failVerification(error: String) {
        _state.update { it.copy(isVerifying = false, verificationError = error) }
    }

    /**
     * Unlike failVerification, this leaves isVerifying unchanged.
     */
    fun setVerificationError(message: String) {
        _state.update { it.copy(verificationError = message) }
    }

    /**
     * Downloads the file at proofUrl and saves it to the device downloads under fileName. onResult
     * gets false when the fetch yields null and otherwise the save result; it is called from the
     * coroutine, after this method has returned.
     */
    fun verifyPaymentProof(proofUrl: String, fileName: String, onResult: (Boolean) -> Unit) {
        launchJob {
            val bytes = repository.fetchRawBytes(proofUrl)
            if (bytes == null) {
                onResult(false)
                return@launchJob
            }

            val success = SystemLinks.saveToDownloads(bytes, fileName)
            onResult(success)
        }
    }

    /**
     * Sets verificationSuccess without any network call. dismissPayment later reads that flag to
     * decide whether to navigate up.
     */
    fun startPaymentFlow(
        transactionId: String,
        purchaseOrderId: String,
        productId: String
    ) {
        _state.update {
            it.copy(
                isVerifying = false,
                verificationError = null,
                verificationSuccess = true
            )
        }
    }

    fun dismissPayment() {
        // Read before the update below resets the flag. Reading it afterwards would always see
        // false and never navigate up.
        val wasVerified = _state.value.verificationSuccess
        _state.update {
            it.copy(
                isVerifying = false,
                verificationError = null,
                verificationSuccess = false
            )
        }
        if (wasVerified) {
            // Only a verified payment leaves the screen. Dismissing after a failure or cancel just
            // clears the verification fields.
            viewModelScope.launch { _events.send(NavAction.NavigateUp) }
        }
    }

    fun verifyApplePurchase(purchaseOrderId: String, transactionId: String) {
        // Set synchronously before the job starts, so the state already shows verification in
        // progress when this method returns.
        _state.update { it.copy(isVerifying = true, verificationError = null) }
        launchJob {
            try {
                when (val result = repository.verifyApplePayment(AppleVerifyRequest(
                    purchaseOrderId = purchaseOrderId,
                    transactionId = transactionId
                ))) {
                    is ApiResult.SuccessResult -> {
                        // The store transaction is finished only after the server accepts the
                        // purchase. The error and exception paths leave it unfinished.
                        ApplePurchases.finishTransaction(transactionId)
                        _state.update {
                            it.copy(
                                isVerifying = false,
                                verificationError = null,
                                verificationSuccess = true
                            )
                        }
                    }
                    is ApiResult.ErrorResult -> {
                        // A server rejection keeps verificationSuccess unchanged and exposes the
                        // message, with a fixed fallback text.
                        _state.update {
                            it.copy(
                                isVerifying = false,
                                verificationError = result.errorMessage ?: "Payment verification failed"
                            )
                        }
                    }
                    else -> {
                        _state.update { it.copy(isVerifying = false) }
                    }
                }
            } catch (e: Exception) {
                _state.update { it.copy(
                    isVerifying = false,
                    verificationError = e.message ?: "Something went wrong"
                )
                }
            }
        }
    }

    /**
     * Handles the FREE method. Success sets verificationSuccess, the same flag the paid flows set,
     * so dismissPayment also navigates up after a free enrollment.
     */
    fun enrollCourse() {
        launchJob {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // Enrollment needs all three route values, including productKind.
                when (val result = repository.enrollFreeCourse(courseId!!, pricingPlanId!!, productKind!!)) {
                    is ApiResult.SuccessResult -> {
                            _state.update {
                                it.copy(
                                    isLoading = false,
                                    verificationSuccess = true,
                                    errorMessage = null
                                )
                            }
                    }
                    is ApiResult.ErrorResult -> {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to enroll"
                                )
                            )
                        }
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                isLoading = false
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions from the call and from the !! unwraps and turns them into an
                // ErrorData titled Error.
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData("Error", e.message ?: "Something went wrong")
                    )
                }
            }
        }
    }

    /**
     * Asks the backend to create an eSewa order, then sends navigation to one of two eSewa routes
     * with the order data and the merchant details stored by loadGateways. Unlike enrollCourse, it
     * does not set isLoading at the start; it only clears it when done.
     */
    fun startEsewaPayment() {
        launchJob {

            try {
                when (val result = repository.initiateEsewaPayment(courseId!!, pricingPlanId!!, productKind!!)){
                    is ApiResult.SuccessResult -> {
                        result.data?.let { response ->
                            val dataOfRes = response.data ?: return@launchJob
                            // customESewa true selects ESEWA_FLOW, which also gets a thumbnail URL
                            // and an isProduction flag. False or null selects E_SEWA with fewer
                            // parameters, passing the secret under secretKey instead of
                            // merchantSecret. A missing amount becomes "1.0" on both routes.
                            if (response.customESewa == true) {
                                val gateway = state.value.eSewaPaymentConfigKey
                                // isProduction is "true" unless the stored merchantId equals the
                                // fixed literal it is compared with, so a missing gateway or
                                // merchantId also gives "true". send suspends until the UI
                                // collects, so the state update after this if/else waits for that
                                // hand-off.
                                _events.send(
                                    NavAction.NavigateWithParams(
                                        route = NavRoute.ESEWA_FLOW,
                                        params = mapOf(
                                            "merchantId" to (gateway?.merchantId ?: ""),
                                            "merchantSecret" to (gateway?.secretKey ?: ""),
                                            "amount" to (dataOfRes.amount ?: "1.0"),
                                            "productName" to (dataOfRes.productName ?: ""),
                                            "thumbnailUrl" to (dataOfRes.imageUrl ?: ""),
                                            "productId" to (dataOfRes.purchaseOrderId ?: ""),
                                            "callbackUrl" to (ApiConfig.baseUrl + dataOfRes.callbackUrl),
                                            "isProduction" to (gateway?.merchantId != "JB0BBQ4aD0UqIThFJwAKBgAXEUkEGQUBBAwdOgABHD4DChwUAB0R").toString(),
                                        )
                                    )
                                )
                            } else {
                                val gateway = state.value.eSewaPaymentConfigKey
                                _events.send(
                                    NavAction.NavigateWithParams(
                                        route = NavRoute.E_SEWA,
                                        params = mapOf(
                                            "merchantId" to (gateway?.merchantId ?: ""),
                                            "secretKey" to (gateway?.secretKey ?: ""),
                                            "amount" to (dataOfRes.amount ?: "1.0"),
                                            "productName" to (dataOfRes.productName ?: ""),
                                            "productId" to (dataOfRes.purchaseOrderId ?: ""),
                                            "callbackUrl" to (ApiConfig.baseUrl + dataOfRes.callbackUrl)
                                        )
                                    )
                                )
                            }
                            // Stores the order data as eSewaPaymentConfig once navigation has been
                            // handed off.
                            _state.update { it.copy(isLoading = false, eSewaPaymentConfig = response.data, errorMessage = null) }
                        }

                    }
                    is ApiResult.ErrorResult -> {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to initiate payment"
                                )
                            )
                        }

                    }
                    else -> {
                        _state.update { it.copy(isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData("Error", e.message ?: "Something went wrong")
                    )
                }
            }


        }
    }

    /**
     * Creates an Apple purchase order on the backend. If the order names both an Apple product id
     * and a purchase order id, it sends navigation to the in-app purchase route;
     * verifyApplePurchase takes that purchaseOrderId with a transaction id to confirm the purchase
     * with the server.
     */
    fun startApplePayment() {
        launchJob {
            try {
                when (val result = repository.initiateApplePayment(courseId!!, pricingPlanId!!, productKind!!)) {
                    is ApiResult.SuccessResult -> {
                        result.data?.let { response ->
                            val dataOfRes = response.data ?: return@launchJob
                            val productId = dataOfRes.appleProductId
                            val purchaseOrderId = dataOfRes.purchaseOrderId
                            // Example: an appleProductId of "" or a null purchaseOrderId passes
                            // isNullOrBlank, so no navigation is sent and a fixed not-configured
                            // error is shown.
                            if (productId.isNullOrBlank() || purchaseOrderId.isNullOrBlank()) {
                                _state.update {
                                    it.copy(
                                        isLoading = false,
                                        errorMessage = ErrorData("Error", "Apple purchase is not configured for this plan")
                                    )
                                }
                                return@launchJob
                            }
                            // Reached only with both ids non-blank, which smart-casts them to
                            // String, so the params map needs no fallbacks.
                            _events.send(
                                NavAction.NavigateWithParams(
                                    route = NavRoute.APPLE_IAP,
                                    params = mapOf(
                                        "purchaseOrderId" to purchaseOrderId,
                                        "appleProductId" to productId
                                    )
                                )
                            )
                            // The order data is kept as applePaymentConfig only after the
                            // navigation event has been collected.
                            _state.update {
                                it.copy(
                                    isLoading = false,
                                    applePaymentConfig = dataOfRes,
                                    errorMessage = null
                                )
                            }
                        }
                    }
                    is ApiResult.ErrorResult -> {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = ErrorData(
                                    title = result.title ?: "Error",
                                    message = result.errorMessage ?: "Failed to initiate payment"
                                )
                            )
                        }
                    }
                    else -> {
                        _state.update { it.copy(isLoading = false) }
                    }
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = ErrorData("Error", e.message ?: "Something went wrong")
                    )
                }
            }

        }
    }

    // Launches in viewModelScope and keeps the job tracked until it completes
    private fun launchJob(
        block: suspend CoroutineScope.() -> Unit,
    ): Job {
        lateinit var job: Job
        job = viewModelScope.launch { block() }
        // The job is stored before invokeOnCompletion is registered. If it has already finished by
        // then, the handler runs immediately and still removes it, so no completed job stays in
        // the list.
        jobs.add(job)
        job.invokeOnCompletion { removeJob(job , it) }
        return job
    }

    /**
     * Removes a finished job from jobs whatever the completion cause: normal, failed or cancelled.
     */
    private fun removeJob(
        job: Job,
        cause: Throwable?,

        ) {
        jobs.remove(job)
    }
}
