/*
 * Wraps the payment endpoints in suspend calls. Each call moves onto the dispatcher from
 * DispatcherProvider, sends one request and folds the outcome into an ApiResult. Every ApiResult
 * method follows the same path: a non-success status sends its body text to
 * errorMapper.parseErrorBody, a success status has its body decoded into the expected wrapper
 * type, and any thrown Exception goes through errorMapper.toErrorData. Purchase calls choose the
 * product key from ProductKind, so each request carries either courseId or packageId.
 * fetchRawBytes alone uses downloadClient and reports failure as null instead of an ApiResult.
 */
package app.network3

import app.api.ApiEndpoints
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.ApplePaymentInitiateResponseWrapper
import com.selvario.models.AppleVerifyRequest
import com.selvario.models.AppleVerifyResponseWrapper
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.ESewaPaymentInitiateResponseWrapper
import com.selvario.models.ManualPaymentStatusResponseWrapper
import com.selvario.models.ManualPaymentSubmitResponseWrapper
import com.selvario.models.PaymentGatewaysResponse
import com.selvario.models.ProductKind
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * httpClient carries every endpoint call, while downloadClient is used only by fetchRawBytes with
 * whatever URL the caller supplies; errorMapper is the single source of the title and message
 * placed in every ErrorResult.
 */
class PaymentApi(
    private val httpClient: HttpClient,
    private val downloadClient: HttpClient,
    private val errorMapper: ErrorMapper
) {

    /**
     * The instance built by configureJson accepts unknown keys and non-strict syntax, and coerces
     * values that do not fit a field into that field's default.
     */
    private val json = Json { configureJson(this) }

    /**
     * The path comes from ApiEndpoints.paymentGatewayPath(type, id) rather than a literal, so both
     * arguments shape the URL.
     */
    suspend fun fetchPaymentGateways(type: String, id: String): ApiResult<PaymentGatewaysResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val path = ApiEndpoints.paymentGatewayPath(type, id)
                val response = httpClient.get(path)
                // The status is checked before body() so an error payload is read as raw text for
                // parseErrorBody instead of being decoded as PaymentGatewaysResponse.
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    // The labelled return leaves the withContext block with the error and skips
                    // the success decoding below.
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: PaymentGatewaysResponse = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    /**
     * The request names the product through kind and id, and sends the chosen pricingPlanId to the
     * eSewa initiate endpoint.
     */
    suspend fun initiateEsewaPayment(
        id: String,
        pricingPlanId: String,
        kind: ProductKind
    ): ApiResult<ESewaPaymentInitiateResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v2/payment/esewa/initiate") {
                    // The when is used as an expression, so it must cover every ProductKind and
                    // yields exactly one key-value pair. For example, COURSE with id "c1" gives
                    // "courseId" to "c1".
                    val productField = when (kind) {
                        ProductKind.COURSE -> "courseId" to id
                        ProductKind.PACKAGE -> "packageId" to id
                    }
                    // The body is a two-entry map. For PACKAGE, id "p1" and plan "m1" it holds
                    // packageId = p1 and pricingPlanId = m1.
                    setBody(
                        mapOf(
                            productField,
                            "pricingPlanId" to pricingPlanId
                        )
                    )
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: ESewaPaymentInitiateResponseWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    /**
     * Mirrors initiateEsewaPayment field for field, and differs only in the Apple endpoint path
     * and the response wrapper type.
     */
    suspend fun initiateApplePayment(
        id: String,
        pricingPlanId: String,
        kind: ProductKind
    ): ApiResult<ApplePaymentInitiateResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v2/payment/apple/initiate") {
                    val productField = when (kind) {
                        ProductKind.COURSE -> "courseId" to id
                        ProductKind.PACKAGE -> "packageId" to id
                    }
                    setBody(mapOf(productField, "pricingPlanId" to pricingPlanId))
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: ApplePaymentInitiateResponseWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    /**
     * The caller builds the whole AppleVerifyRequest, and this method sends it unchanged as the
     * request body.
     */
    suspend fun verifyApplePayment(request: AppleVerifyRequest): ApiResult<AppleVerifyResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v2/payment/apple/verify") {
                    setBody(request)
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: AppleVerifyResponseWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    /**
     * Uses the same courseId or packageId plus pricingPlanId body as the paid initiate calls, but
     * answers with a DefaultSuccessWrapper.
     */
    suspend fun enrollFreeCourse(
        id: String,
        pricingPlanId: String,
        kind: ProductKind
    ): ApiResult<DefaultSuccessWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v2/payment/free/enroll") {
                    val productField = when (kind) {
                        ProductKind.COURSE -> "courseId" to id
                        ProductKind.PACKAGE -> "packageId" to id
                    }
                    setBody(mapOf(productField, "pricingPlanId" to pricingPlanId))
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: DefaultSuccessWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    /**
     * proofBytes, contentType and fileName together describe one uploaded file, while the other
     * arguments become plain text form fields.
     */
    suspend fun submitManualPayment(
        id: String,
        pricingPlanId: String,
        kind: ProductKind,
        channelType: String,
        channelLabel: String?,
        transactionId: String?,
        proofBytes: ByteArray,
        contentType: String,
        fileName: String
    ): ApiResult<ManualPaymentSubmitResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v2/payment/manual/submit") {
                    setBody(
                        MultiPartFormDataContent(
                            formData {
                                // Only one of courseId or packageId is appended, matching the JSON
                                // bodies of the other purchase calls.
                                when (kind) {
                                    ProductKind.COURSE -> append("courseId", id)
                                    ProductKind.PACKAGE -> append("packageId", id)
                                }
                                append("pricingPlanId", pricingPlanId)
                                append("channelType", channelType)
                                // A null channelLabel or transactionId leaves its part out of the
                                // form altogether, instead of sending an empty value.
                                channelLabel?.let { append("channelLabel", it) }
                                transactionId?.let { append("transactionId", it) }
                                // The proof goes in a binary part named paymentProof, and its own
                                // headers carry the content type and file name.
                                append(
                                    "paymentProof",
                                    proofBytes,
                                    Headers.build {
                                        append(HttpHeaders.ContentType, contentType)
                                        // The caller's fileName is inserted between quotes exactly
                                        // as given.
                                        append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                                    }
                                )
                            }
                        )
                    )
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: ManualPaymentSubmitResponseWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    suspend fun fetchManualPaymentStatus(
        id: String,
        kind: ProductKind
    ): ApiResult<ManualPaymentStatusResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                // The product id travels as a query parameter rather than a body. For example,
                // COURSE with id "c1" requests v2/payment/manual/status?courseId=c1.
                val response = httpClient.get("v2/payment/manual/status") {
                    when (kind) {
                        ProductKind.COURSE -> parameter("courseId", id)
                        ProductKind.PACKAGE -> parameter("packageId", id)
                    }
                }
                if (!response.status.isSuccess()) {
                    val error = errorMapper.parseErrorBody(response.bodyAsText())
                    return@withContext ApiResult.ErrorResult(error.title, error.message)
                }
                val parsed: ManualPaymentStatusResponseWrapper = response.body()
                ApiResult.SuccessResult(parsed)
            } catch (cause: Exception) {
                val error = errorMapper.toErrorData(cause)
                ApiResult.ErrorResult(error.title, error.message)
            }
        }

    // Yields null when the request fails or the status is not successful.
    suspend fun fetchRawBytes(url: String): ByteArray? =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                // The URL is used as given, with no ApiEndpoints helper or fixed path.
                val response = downloadClient.get(url)
                if (!response.status.isSuccess()) return@withContext null
                // The whole response body is read into one array in memory.
                response.readRawBytes()
            } catch (cause: Exception) {
                // The exception is dropped, so a null result cannot tell a thrown failure apart
                // from a non-success status.
                null
            }
        }

    /**
     * Mutates the builder passed in by the Json factory, and runs once when the json property is
     * initialized.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.coerceInputValues = true
    }
}
