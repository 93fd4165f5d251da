/*
 * Stand-in for eSewa's mobile payment API (a billing service), served by the stand-in server under
 * /esewa/; the system property esewa.base.url points the app's eSewa host at it. It checks the
 * merchant, signs wallets in (stubs/data/payments.json), "sends" an OTP (printed on the console;
 * tests read it with StubContext.esewa.otpSentTo) and charges the wallet. Every wallet starts
 * empty, so no payment completes until a test's own call tops a wallet up (StubContext.esewa.topUp);
 * a payment also carries the wallet's eSewa ID and MPIN, as at sign-in.
 * The API server asks it (confirmed) before it enrols. Fields travel encrypted with
 * app.crypto2.EsewaCipher, as the app sends them.
 */
package stubs

import app.crypto2.EsewaCipher
import com.selvario.components.payment.esewa.models.EsewaMerchantMessage
import com.selvario.components.payment.esewa.models.EsewaMerchantResponse
import com.selvario.models.ErrorWrapper
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

@Serializable
class EsewaSeed(val merchantId: String, val merchantSecret: String, val merchantName: String, val wallets: List<EsewaWallet> = emptyList())

@Serializable
class EsewaWallet(val esewaId: String, val mpin: String, val name: String)

class EsewaStub(private val seed: EsewaSeed) {
    /** A completed wallet payment, as eSewa's transaction lookup reports it. */
    class Payment(val referenceId: String, val productId: String, val amount: Double, val date: String)

    private class Session(val wallet: EsewaWallet, val merchantToken: String, val identifier: String, val otp: String)

    private val balances = ConcurrentHashMap<String, Double>()
    private val merchantTokens = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val otps = ConcurrentHashMap<String, String>()
    private val payments = ConcurrentHashMap<String, Payment>()

    /** A test's own call: puts [amount] into the wallet [esewaId]. */
    fun topUp(esewaId: String, amount: Double) {
        balances.merge(esewaId, amount, Double::plus)
    }

    /** A test's own switch: sign-ins answer their message as plain text rather than as an object. */
    @Volatile var plainLoginMessage = false

    /** The OTP last sent to the wallet's phone. */
    fun otpSentTo(esewaId: String): String? = otps[esewaId]

    /** eSewa's transaction lookup: the completed payment with this reference, or null. */
    fun confirmed(referenceId: String): Payment? = payments[referenceId]

    private fun open(value: String?): String? = value?.let { runCatching { EsewaCipher.decrypt(it) }.getOrNull() }

    /** The "id:secret" of a Basic Authorization header, or null. */
    private fun basicCredentials(header: String?): String? =
        header?.removePrefix("Basic ")?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }

    private fun refused(message: String): JsonObject = buildJsonObject { putJsonObject("message") { put("errorMessage", message) } }

    fun Route.routes() {
        post("mobile/merchant") {
            val headers = call.request.headers
            if (open(headers["merchantId"]) != seed.merchantId || open(headers["merchantSecret"]) != seed.merchantSecret) {
                return@post call.respond(EsewaMerchantResponse("N/A", null, EsewaMerchantMessage(errorMessage = "Invalid merchant credentials")))
            }
            val token = UUID.randomUUID().toString().also { merchantTokens.add(it) }
            val environment = open(call.receive<Map<String, String>>()["environment"])
            call.respond(EsewaMerchantResponse(token, environment, EsewaMerchantMessage(successMessage = "Merchant verified")))
        }

        post("mobile/login/v2") {
            val merchantToken = call.request.headers["merchantAuthToken"]
            if (merchantToken == null || merchantToken !in merchantTokens) return@post call.expired()
            val credentials = basicCredentials(call.request.headers[HttpHeaders.Authorization])
            val wallet = seed.wallets.find { "${it.esewaId}:${it.mpin}" == credentials }
                ?: return@post call.respond(refused("Invalid eSewa ID or MPIN"))
            val body = call.receive<Map<String, String>>()
            val otp = (1..6).map { Random.nextInt(10) }.joinToString("")
            val cookie = UUID.randomUUID().toString()
            val session = Session(wallet, merchantToken, UUID.randomUUID().toString(), otp)
            sessions[cookie] = session
            otps[wallet.esewaId] = otp
            println("[stand-in eSewa] OTP for ${wallet.esewaId}: $otp")
            call.response.header(HttpHeaders.SetCookie, "ESESSIONID=$cookie; Path=/; HttpOnly")
            call.respond(buildJsonObject {
                put("accountStatus", EsewaCipher.encrypt("ACTIVE"))
                put("merchantAuthToken", merchantToken)
                put("identifier", session.identifier)
                put("merchantName", EsewaCipher.encrypt(seed.merchantName))
                put("userName", EsewaCipher.encrypt(wallet.name))
                open(body["productName"])?.let { put("productName", EsewaCipher.encrypt(it)) }
                open(body["totalAmount"])?.let { put("totalAmount", EsewaCipher.encrypt(it)) }
                put("balance", EsewaCipher.encrypt((balances[wallet.esewaId] ?: 0.0).toString()))
                put("isOtpRequired", true)
                put("currentTimeOfTimer", 120_000)
                if (plainLoginMessage) put("message", "A verification code was sent to your phone")
                else putJsonObject("message") { put("successMessage", "A verification code was sent to your phone") }
            })
        }

        post("mobile/payment") {
            val headers = call.request.headers
            val cookie = headers["Cookie"]?.split(";")?.map { it.trim() }?.find { it.startsWith("ESESSIONID=") }?.substringAfter('=')
            val session = cookie?.let { sessions[it] }
            if (session == null || session.merchantToken != headers["merchantAuthToken"] || session.identifier != headers["identifier"]) {
                return@post call.expired()
            }
            if (basicCredentials(headers[HttpHeaders.Authorization]) != "${session.wallet.esewaId}:${session.wallet.mpin}") {
                return@post call.respond(refused("Invalid eSewa ID or MPIN"))
            }
            if (headers["otp"] != session.otp) return@post call.respond(refused("Incorrect verification code"))
            val body = call.receive<Map<String, String>>()
            val amount = open(body["totalAmount"])?.toDoubleOrNull()
            val productId = open(body["productId"])
            if (amount == null || amount <= 0.0 || productId == null) return@post call.respond(refused("Invalid payment request"))
            val wallet = session.wallet.esewaId
            var charged = false
            balances.compute(wallet) { _, balance -> if ((balance ?: 0.0) >= amount) (balance!! - amount).also { charged = true } else balance }
            if (!charged) return@post call.respond(refused("Insufficient balance in your eSewa wallet"))
            sessions.remove(cookie)
            val payment = Payment("ES" + UUID.randomUUID().toString().take(8).uppercase(), productId, amount, Instant.now().toString())
            payments[payment.referenceId] = payment
            call.respond(buildJsonObject {
                put("code", EsewaCipher.encrypt("0"))
                putJsonObject("message") { put("successMessage", "Payment successful") }
                putJsonObject("transactionDetails") {
                    put("status", EsewaCipher.encrypt("COMPLETE"))
                    put("referenceId", EsewaCipher.encrypt(payment.referenceId))
                    put("date", EsewaCipher.encrypt(payment.date))
                    put("merchantName", EsewaCipher.encrypt(seed.merchantName))
                }
            })
        }
    }

    private suspend fun ApplicationCall.expired() =
        respond(HttpStatusCode.Unauthorized, ErrorWrapper(401, "eSewa", "Your eSewa session has expired. Please start again."))
}

private val esewaStubs = ConcurrentHashMap<StubContext, EsewaStub>()

/** The eSewa stand-in of this server. */
val StubContext.esewa: EsewaStub get() = esewaStubs.getOrPut(this) { EsewaStub(seed<PaymentsSeed>("payments.json").esewa) }

fun Route.esewaRoutes(ctx: StubContext) {
    route("esewa") { with(ctx.esewa) { routes() } }
}
