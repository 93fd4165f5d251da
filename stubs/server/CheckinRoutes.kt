/*
 * Stand-in for the API server's device check-in and start-up status: GET v1/i/nonce issues a fresh
 * nonce with the server's ECDH public key, POST v1/i/checkin checks the device's key-custody
 * attestation (a nonce it issued and not yet used, nonceBinding = SHA-256(nonce ‖ public key) and
 * its ES256 signature under that key) and answers verified or refused with the reason, and
 * GET v1/student/status answers for the token's student (organisation and branding from
 * stubs/data/checkin.json). A DPoP header on any of these is checked too (RFC 9449: ES256 under its
 * own jwk, htm, htu, ath of the bearer token, nonce issued here); a bad one is refused.
 */
package stubs

import com.selvario.models.CheckinData
import com.selvario.models.CheckinRequest
import com.selvario.models.CheckinResponse
import com.selvario.models.ErrorWrapper
import com.selvario.models.NonceData
import com.selvario.models.NonceResponse
import com.selvario.models.ResponseWrapper
import com.selvario.models.StatusAuth
import com.selvario.models.StatusBranding
import com.selvario.models.StatusOrganization
import com.selvario.models.StatusResponseModel
import com.selvario.models.StatusUser
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** stubs/data/checkin.json: what the status answer carries beside the student, and the check-in policy. */
@Serializable
class CheckinSeed(
    val timezone: String,
    val organization: StatusOrganization,
    val branding: StatusBranding,
    val permissionsRequired: List<String> = emptyList()
)

/** A DPoP proof the stand-in accepted. */
class DpopProof(val method: String, val uri: String, val keyThumbprint: String, val boundToToken: Boolean)

/** What the stand-in keeps per server for check-in. */
class CheckinStubState {
    /** nonce → whether it has been used by a check-in */
    val nonces = ConcurrentHashMap<String, Boolean>()
    /** signing public key (base64url point) → platform of the devices that checked in */
    val devices = ConcurrentHashMap<String, String>()
    /** signing public keys whose check-ins are refused */
    val revokedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** permissions the check-in answer asks for; from the seed, changeable by tests */
    val permissionsRequired = CopyOnWriteArrayList<String>()
    val dpopProofs = CopyOnWriteArrayList<DpopProof>()
    val ecdhKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
}

private val checkinStates = ConcurrentHashMap<StubContext, CheckinStubState>()
val StubContext.checkin: CheckinStubState get() = checkinStates.getOrPut(this) { CheckinStubState() }

private val b64url = Base64.getUrlEncoder().withoutPadding()
private val unb64url = Base64.getUrlDecoder()
private val lenient = Json { ignoreUnknownKeys = true }

private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

private val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
    .getParameterSpec(ECParameterSpec::class.java)

private fun ecPublicKey(x: ByteArray, y: ByteArray): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), p256))

private fun coordinate(v: BigInteger): ByteArray = v.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

/** Verifies a raw r‖s ES256 signature over [data] (SHA-256 is applied here). */
private fun es256(key: PublicKey, data: ByteArray, rawSig: ByteArray): Boolean = runCatching {
    Signature.getInstance("SHA256withECDSAinP1363Format").run { initVerify(key); update(data); verify(rawSig) }
}.getOrDefault(false)

private fun JsonObject.str(name: String): String? = runCatching { this[name]?.jsonPrimitive?.content }.getOrNull()

private suspend fun ApplicationCall.refuse(status: HttpStatusCode, title: String, reason: String) =
    respond(status, ErrorWrapper(status.value, title, reason))

/**
 * Checks the call's DPoP header, when there is one. Returns the refusal reason, or null when the
 * header is absent or the proof holds (then it is recorded).
 */
private fun StubContext.dpopRefusal(call: ApplicationCall): String? {
    val proof = call.request.headers["DPoP"] ?: return null
    val parts = proof.split('.')
    if (parts.size != 3) return "dpop_malformed"
    val header = runCatching { lenient.decodeFromString<JsonObject>(unb64url.decode(parts[0]).decodeToString()) }.getOrNull()
    val claims = runCatching { lenient.decodeFromString<JsonObject>(unb64url.decode(parts[1]).decodeToString()) }.getOrNull()
    val jwk = header?.get("jwk") as? JsonObject
    if (header == null || claims == null || jwk == null || header.str("typ") != "dpop+jwt" || header.str("alg") != "ES256") return "dpop_malformed"
    val x = jwk.str("x") ?: return "dpop_malformed"
    val y = jwk.str("y") ?: return "dpop_malformed"
    val key = runCatching { ecPublicKey(unb64url.decode(x), unb64url.decode(y)) }.getOrNull() ?: return "dpop_bad_key"
    if (!es256(key, "${parts[0]}.${parts[1]}".toByteArray(), runCatching { unb64url.decode(parts[2]) }.getOrDefault(ByteArray(0)))) return "dpop_bad_signature"
    val origin = call.request.origin
    val uri = "${origin.scheme}://${origin.serverHost}:${origin.serverPort}${call.request.path()}"
    if (claims.str("htm") != call.request.httpMethod.value || claims.str("htu") != uri) return "dpop_wrong_target"
    val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()
    if (token != null && claims.str("ath") != b64url.encodeToString(sha256(token.toByteArray()))) return "dpop_wrong_token"
    val nonce = claims.str("nonce").orEmpty()
    if (nonce.isNotEmpty() && !checkin.nonces.containsKey(nonce)) return "dpop_unknown_nonce"
    val thumbprint = b64url.encodeToString(sha256("""{"crv":"P-256","kty":"EC","x":"$x","y":"$y"}""".toByteArray()))
    checkin.dpopProofs.add(DpopProof(call.request.httpMethod.value, uri, thumbprint, token != null))
    return null
}

/** The device's signing key when its key-custody attestation holds for [nonce], else the refusal reason. */
private fun attestedKey(attestation: String?, nonce: String): Pair<String?, String?> {
    val json = attestation?.let { runCatching { lenient.decodeFromString<JsonObject>(it) }.getOrNull() }
        ?: return null to "attestation_missing"
    if (json.str("type") != "windows-keycustody") return null to "attestation_unsupported"
    val publicKey = json.str("publicKey") ?: return null to "attestation_malformed"
    val point = runCatching { unb64url.decode(publicKey) }.getOrNull()
    val binding = runCatching { unb64url.decode(json.str("nonceBinding")) }.getOrNull()
    val signature = runCatching { unb64url.decode(json.str("signature")) }.getOrNull()
    if (point == null || point.size != 65 || point[0] != 4.toByte() || binding == null || signature == null) return null to "attestation_malformed"
    val nonceBytes = runCatching { unb64url.decode(nonce) }.getOrNull() ?: return null to "nonce_invalid"
    if (!binding.contentEquals(sha256(nonceBytes, point))) return null to "nonce_binding_mismatch"
    val key = runCatching { ecPublicKey(point.copyOfRange(1, 33), point.copyOfRange(33, 65)) }.getOrNull()
        ?: return null to "attestation_bad_key"
    if (!es256(key, nonceBytes + point, signature)) return null to "attestation_bad_signature"
    return publicKey to null
}

fun Route.checkinRoutes(ctx: StubContext) {
    val seed = ctx.seed<CheckinSeed>("checkin.json")
    val state = ctx.checkin
    state.permissionsRequired.addAll(seed.permissionsRequired)
    val serverKey = (state.ecdhKey.public as ECPublicKey).w.let { byteArrayOf(4) + coordinate(it.affineX) + coordinate(it.affineY) }

    get("v1/i/nonce") {
        val nonce = b64url.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        state.nonces[nonce] = false
        call.respond(NonceResponse(success = true, data = NonceData(nonce, b64url.encodeToString(serverKey))))
    }

    post("v1/i/checkin") {
        ctx.dpopRefusal(call)?.let { return@post call.refuse(HttpStatusCode.BadRequest, "Check-in refused", it) }
        val request = runCatching { call.receive<CheckinRequest>() }.getOrNull()
            ?: return@post call.refuse(HttpStatusCode.BadRequest, "Check-in refused", "request_malformed")
        // A nonce counts once: it is used up here whatever the outcome.
        if (state.nonces.replace(request.nonce, true) != false) {
            return@post call.refuse(HttpStatusCode.Forbidden, "Check-in refused", "nonce_invalid")
        }
        val (key, reason) = attestedKey(request.desktopAttestation ?: request.certChain, request.nonce)
        if (key == null) return@post call.refuse(HttpStatusCode.Forbidden, "Check-in refused", reason!!)
        if (key in state.revokedKeys) return@post call.refuse(HttpStatusCode.Forbidden, "Check-in refused", "device_revoked")
        state.devices[key] = request.platform
        val tpm = (request.desktopAttestation ?: request.certChain)?.contains("\"tpmBacked\":true") == true
        call.respond(
            CheckinResponse(
                success = true,
                data = CheckinData(
                    verified = true, secLevel = if (tpm) "hardware" else "software", platform = request.platform,
                    permissionsRequired = state.permissionsRequired.toList()
                )
            )
        )
    }

    get("v1/student/status") {
        ctx.dpopRefusal(call)?.let { return@get call.refuse(HttpStatusCode.Unauthorized, "Unauthorized", it) }
        val student = with(ctx) { call.student() } ?: return@get
        val user = StatusUser(id = student.id, fullName = student.name, email = student.email, role = "student", mobile = student.phone)
        call.respond(
            ResponseWrapper(
                statusCode = 200, message = "OK",
                data = StatusResponseModel(Instant.now().toString(), seed.timezone, StatusAuth(true, user), seed.organization, seed.branding)
            )
        )
    }
}
