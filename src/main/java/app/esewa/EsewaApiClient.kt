/*
 * Wraps the eSewa mobile endpoints as four suspend POST calls, each run on DispatcherProvider's
 * dispatcher and returning an ApiResult. Every call maps its outcome the same way: a 2xx status
 * gives SuccessResult, any other status has its body text parsed by errorMapper, and any thrown
 * exception is converted by errorMapper.toErrorData, with both failure paths ending as
 * ErrorResult(title, message). login joins its Set-Cookie values into one Cookie-header string,
 * and submitPayment accepts such a string along with a merchant token, identifier and Basic
 * credential. Login and payment bodies are read by hand from NetworkModule.jsonFormat trees, where
 * most string fields are passed through EsewaCipher.decrypt with a fallback to the raw text.
 */
package app.esewa

import app.crypto2.EsewaCipher
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.auth.NetworkModule
import app.result.ApiResult
import com.selvario.components.payment.esewa.models.EsewaLoginResponse
import com.selvario.components.payment.esewa.models.EsewaLoginResult
import com.selvario.components.payment.esewa.models.EsewaMerchantResponse
import com.selvario.components.payment.esewa.models.EsewaPaymentConfirmResponse
import com.selvario.components.payment.esewa.models.EsewaTransactionDetails
import com.selvario.components.payment.esewa.models.EsewaTransactionResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds no state beyond the injected client and mapper, so calls are independent of each other and
 * need no setup order inside this class.
 */
class EsewaApiClient(
    private val httpClient: HttpClient,
    private val errorMapper: ErrorMapper,
) {

    suspend fun fetchMerchant(
        baseUrl: String,
        merchantId: String,
        merchantSecret: String,
        brandId: String,
        environment: String,
    ): ApiResult<EsewaMerchantResponse?> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // baseUrl is joined by plain concatenation, so it must end with a slash: a base ending
            // in /api/ gives /api/mobile/merchant, while one ending in /api gives
            // /apimobile/merchant.
            val response = httpClient.post(baseUrl + "mobile/merchant") {
                contentType(ContentType.Application.Json)
                header("merchantId", EsewaCipher.encrypt(merchantId))
                header("merchantSecret", EsewaCipher.encrypt(merchantSecret))
                header("platform", "Android")
                // The body is a one-entry map, which the client turns into a JSON object such as
                // {"environment": "<encrypted text>"} under the JSON content type set above.
                setBody(mapOf("environment" to EsewaCipher.encrypt(environment)))
            }
            if (response.status.isSuccess()) {
                // The body may decode to null, and it is still wrapped as a successful
                // SuccessResult.
                ApiResult.SuccessResult(response.body<EsewaMerchantResponse?>())
            } else {
                // Non-2xx responses are not thrown by the client here; their text is handed to the
                // mapper, which supplies the title and message.
                val errorData = errorMapper.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            // Connection failures and body decoding failures from body<>() both land here, so a
            // 2xx response with an unreadable body still ends as ErrorResult.
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun login(
        baseUrl: String,
        esewaId: String,
        password: String,
        merchantAuthToken: String,
        productName: String,
        totalAmount: String,
        environment: String,
    ): ApiResult<EsewaLoginResult> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val url = baseUrl + "mobile/login/v2"
            // The Basic credential comes from the ID and password, while merchantAuthToken is sent
            // exactly as passed, unlike the encrypted body fields.
            val basic = EsewaCipher.basicAuth(esewaId, password)
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Authorization", basic)
                header("merchantAuthToken", merchantAuthToken)
                header("platform", "Android")
                setBody(mapOf(
                    "environment" to EsewaCipher.encrypt(environment),
                    "productName" to EsewaCipher.encrypt(productName),
                    "totalAmount" to EsewaCipher.encrypt(totalAmount),
                ))
            }
            if (response.status.isSuccess()) {
                // Only the name=value part of each Set-Cookie header is kept: "A=1; Path=/;
                // HttpOnly" and "B=2; Secure" become "A=1; B=2". With no Set-Cookie headers the
                // cookie is an empty string.
                val headers = response.headers.getAll(HttpHeaders.SetCookie) ?: emptyList()
                val cookie = headers.joinToString("; ") { it.substringBefore(";") }
                val body = response.bodyAsText()
                // parseLogin throws if the body is not a JSON object or a read field is not a
                // primitive; the catch below then turns that 2xx response into an ErrorResult.
                val parsed = parseLogin(body)
                ApiResult.SuccessResult(EsewaLoginResult(parsed, cookie))
            } else {
                val errorData = errorMapper.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun submitPayment(
        baseUrl: String,
        otp: String,
        totalAmount: String,
        productId: String,
        productName: String,
        callbackUrl: String,
        environment: String,
        identifier: String?,
        basicAuth: String,
        cookie: String,
        merchantAuthToken: String,
    ): ApiResult<EsewaPaymentConfirmResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val url = baseUrl + "mobile/payment"
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                header("merchantAuthToken", merchantAuthToken)
                // An empty cookie string from a login without Set-Cookie headers is still sent as
                // an empty Cookie header.
                header("Cookie", cookie)
                // A null identifier still sends the identifier header, with an empty value.
                header("identifier", identifier ?: "")
                header("otp", otp)
                // basicAuth is the Basic credential built at login from the eSewa ID and MPIN.
                header("Authorization", basicAuth)
                header("platform", "Android")
                setBody(mapOf(
                    "totalAmount" to EsewaCipher.encrypt(totalAmount),
                    "productId" to EsewaCipher.encrypt(productId),
                    "productName" to EsewaCipher.encrypt(productName),
                    "callbackUrl" to EsewaCipher.encrypt(callbackUrl),
                    "environment" to EsewaCipher.encrypt(environment),
                ))
            }
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                // The early return skips the error mapping below, which runs only for non-2xx
                // statuses.
                return@withContext ApiResult.SuccessResult(paymentConfirmFromBody(body))
            }
            val errorData = errorMapper.parseErrorBody(response.bodyAsText())
            ApiResult.ErrorResult(errorData.title, errorData.message)
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Sends the request object through the client's serializer with no auth headers and no
     * encryption; on success the raw body text is returned unparsed, typed only as Any.
     */
    suspend fun checkTransaction(url: String, request: EsewaTransactionResponse): ApiResult<Any> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(response.bodyAsText())
            } else {
                val errorData = errorMapper.parseErrorBody(response.bodyAsText())
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    /**
     * Builds the confirmation from the parsed tree, not from the model's serializer, so missing or
     * oddly typed fields become nulls instead of decode errors.
     */
    private fun paymentConfirmFromBody(body: String): EsewaPaymentConfirmResponse {
        val jsonElement = NetworkModule.jsonFormat.parseToJsonElement(body)
        val obj = jsonElement.jsonObject
        
        // Extract message object if it exists (it's a JSON object, not a string)
        val messageObj = obj["message"]?.let { messageElement ->
            if (messageElement is JsonObject) {
                messageElement
            } else {
                null
            }
        }
        
        // These message texts are read without decrypt, and jsonPrimitive throws if either field
        // is an object or array, which fails the whole payment result.
        val successMessage = messageObj?.get("successMessage")?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        val errorMessage = messageObj?.get("errorMessage")?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        
        val transactionDetailsObj = obj["transactionDetails"]?.let { elem ->
            if (elem is JsonObject) elem else null
        }
        
        // Each detail field goes through getOptionalString, so an absent key, JSON null or empty
        // string all give null.
        val transactionDetails = if (transactionDetailsObj != null) {
            val decodedDetailsObj = transactionDetailsObj
            EsewaTransactionDetails(
                getOptionalString(decodedDetailsObj, "status"),
                getOptionalString(decodedDetailsObj, "referenceId"),
                getOptionalString(decodedDetailsObj, "date"),
                getOptionalString(decodedDetailsObj, "merchantName"),
                getOptionalString(decodedDetailsObj, "code"),
                getOptionalString(decodedDetailsObj, "message"),
            )
        } else {
            null
        }
        
        // The code is decrypted when possible and then parsed: a value of "200" or a JSON number
        // 200 both give 200, while "abc" gives null rather than a default.
        val code = getStringField(obj, "code")?.toIntOrNull()
        // message prefers success text: successMessage "Paid" with errorMessage "Failed" gives
        // message "Paid"; with only an error it gives "Failed".
        return EsewaPaymentConfirmResponse(
            code = code,
            message = successMessage ?: errorMessage,
            transactionDetails = transactionDetails,
            successMessage = successMessage,
            errorMessage = errorMessage,
        )
    }

    private fun parseLogin(body: String): EsewaLoginResponse {
        val jsonElement = NetworkModule.jsonFormat.parseToJsonElement(body)
        val obj = jsonElement.jsonObject
        
        // Extract message object if it is a JSON object; a plain string or null gives no messages
        val messageObj = obj["message"] as? JsonObject
        
        val successMessage = messageObj?.get("successMessage")?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        val errorMessage = messageObj?.get("errorMessage")?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        val technicalErrorMessage = messageObj?.get("technicalErrorMessage")?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        
        // Fields read with getOptionalString are decrypted when possible, while merchantAuthToken
        // and identifier below are taken raw and keep empty strings instead of turning them into
        // null.
        val accountStatus = getOptionalString(obj, "accountStatus")
        
        val merchantAuthToken = obj["merchantAuthToken"]?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        
        val identifier = obj["identifier"]?.let { elem ->
            elem.jsonPrimitive.contentOrNull
        }
        
        val merchantName = getOptionalString(obj, "merchantName")
        
        val userName = getOptionalString(obj, "userName")
        
        val productName = getOptionalString(obj, "productName")
        
        val totalAmount = getOptionalString(obj, "totalAmount")
        
        val balance = getOptionalString(obj, "balance")
        
        val lienBalance = getOptionalString(obj, "lienBalance")
        
        val usableBalance = getOptionalString(obj, "usableBalance")
        
        val charge = getOptionalString(obj, "charge")
        
        val cashBack = getOptionalString(obj, "cashBack")
        
        // booleanOrNull accepts only true/false text, so a missing field, JSON null or a value
        // like "yes" all default isOtpRequired to true.
        val isOtpRequired = obj["isOtpRequired"]?.let { elem ->
            elem.jsonPrimitive.booleanOrNull
        } ?: true
        
        // A missing or non-integer code becomes 0, which cannot be told apart from a real code of
        // 0.
        val code = obj["code"]?.let { elem ->
            elem.jsonPrimitive.intOrNull
        } ?: 0
        
        // currentTimeOfTimer defaults to 0L the same way when absent or not a whole number.
        val currentTimeOfTimer = obj["currentTimeOfTimer"]?.let { elem ->
            elem.jsonPrimitive.longOrNull
        } ?: 0L
        
        val callbackUrl = getOptionalString(obj, "callbackUrl")
        
        // message is formed before the technical fallback: with only technicalErrorMessage
        // "Timeout", message is null while errorMessage is "Timeout".
        return EsewaLoginResponse(
            accountStatus = accountStatus,
            merchantAuthenticationToken = merchantAuthToken,
            identifier = identifier,
            merchantName = merchantName,
            userName = userName,
            productName = productName,
            message = successMessage ?: errorMessage,
            totalAmount = totalAmount,
            balance = balance,
            lienBalance = lienBalance,
            usableBalance = usableBalance,
            callbackUrl = callbackUrl,
            code = code,
            isOtpRequired = isOtpRequired,
            charge = charge,
            cashBack = cashBack,
            currentTimeOfTimer = currentTimeOfTimer,
            successMessage = successMessage,
            errorMessage = errorMessage ?: technicalErrorMessage,
        )
    }

    /**
     * A missing key, JSON null or empty text gives null; otherwise the text is decrypted, and any
     * exception from decrypt keeps the raw text. A non-primitive value throws from jsonPrimitive,
     * outside the try.
     */
    private fun getStringField(obj: kotlinx.serialization.json.JsonObject, key: String): String? {
        val primitive = obj[key]?.jsonPrimitive
        return primitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { value ->
            try {
                EsewaCipher.decrypt(value)
            } catch (e: Exception) {
                value
            }
        }
    }

    /**
     * Same steps as getStringField: empty or absent gives null, decrypt is tried first, and the
     * original text is returned whenever decrypt throws.
     */
    private fun getOptionalString(obj: kotlinx.serialization.json.JsonObject, key: String): String? {
        val primitive = obj[key]?.jsonPrimitive
        return primitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { value ->
            try {
                EsewaCipher.decrypt(value)
            } catch (e: Exception) {
                value
            }
        }
    }


}
