/*
 * Produces ES256-signed compact JWTs and does ECDH plus AES-GCM encryption using two keys held by
 * SecureEnclave: a signing key and an ECDH key, each looked up by a fixed tag. attest and
 * createProof both build a JSON header that embeds the signing key's public JWK and a hand-built
 * JSON payload. They then hash header.payload with SHA-256 and have SecureEnclave sign the hash.
 * decryptVideoKey and encryptCheckinBundle both derive a shared secret from the ECDH key and a
 * peer public key, stretch it with the HKDF helper under different info strings, and run AES-GCM
 * with a 128-bit tag.
 */
package app.dpop

import app.diagnostics.AppBundleDiagnostics
import app.diagnostics.SecureEnclave
import com.selvario.models.EncryptedCheckinBundle
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * macOS hardware key attestation provider using Secure Enclave.
 */
class MacHardwareAttestor : AttestationProvider {

    /**
     * Both codecs use base64url. The encoder omits padding, as JWT segments and JWK coordinates
     * require, and the decoder accepts input with or without padding.
     */
    private companion object {
        val urlEncoder: java.util.Base64.Encoder = java.util.Base64.getUrlEncoder().withoutPadding()
        val urlDecoder: java.util.Base64.Decoder = java.util.Base64.getUrlDecoder()

        /**
         * Backslashes are escaped first so the backslashes added for quotes and newlines are not
         * doubled. Carriage returns are dropped rather than escaped.
         */
        private fun String.escapeJson() =
            replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "")
    }

    /**
     * Key errors here are only logged, so a missing key does not stop construction. attest,
     * createProof, getKeyId and the ECDH methods each call ensureKey again before using a key.
     */
    init {
        try {
            SecureEnclave.ensureKey("com.selvario.app.dpop.signing.v1", false)
        } catch (e: Exception) {
            logError("Signing key init FAILED: ${e.message}")
        }
        try {
            SecureEnclave.ensureKey("com.selvario.app.ecdh.v1", true)
        } catch (e: Exception) {
            logError("ECDH key init FAILED: ${e.message}")
        }
    }

    override suspend fun attest(nonce: String): String {
        SecureEnclave.ensureKey("com.selvario.app.dpop.signing.v1", false)

        val publicKeyRaw = SecureEnclave.getPublicKey("com.selvario.app.dpop.signing.v1")
        val jwk = publicKeyRaw.toJwk()

        val codeSigningInfo = SecureEnclave.getCodeSigningInfo()
        val isHw = SecureEnclave.isHardwareBacked()

        // Enhanced diagnostics for macOS attestation
        val diagnostics = withContext(Dispatchers.IO) {
            AppBundleDiagnostics.inspectBundle()
        }

        // The header carries the public JWK itself, so a verifier can check the signature using
        // only the token.
        val header = """{"typ":"saral-attest+jwt","alg":"ES256","jwk":$jwk}"""
        val b64Header = urlEncoder.encodeToString(header.toByteArray(Charsets.UTF_8))

        val payload = buildString {
            append("""{"type":"macos-keycustody","nonce":"${nonce.escapeJson()}"""")
            append(""","teamId":"${codeSigningInfo.teamId}"""")
            append(""","bundleId":"${codeSigningInfo.bundleId}"""")
            append(""","secureEnclaveBacked":$isHw""")
            append(""","signingAuthority":"${codeSigningInfo.signingAuthority}"""")
            append(""","hardenedRuntimeEnabled":${codeSigningInfo.hardenedRuntimeEnabled}""")
            append(""","notarized":${codeSigningInfo.notarized}""")
            // Renders each diagnostics entry as a string pair inside one JSON object, for example
            // {"a":"1","b":"2"}. An empty map gives {}.
            append(""","codeSigningDetails":${diagnostics.entries.joinToString(",", "{", "}") { "\"${it.key.escapeJson()}\":\"${it.value.escapeJson()}\"" }}""")
            // iat is Unix seconds: 1700000123456 ms becomes 1700000123.
            append(""","iat":${System.currentTimeMillis() / 1000}""")
            append("}")
        }
        val b64Payload = urlEncoder.encodeToString(payload.toByteArray(Charsets.UTF_8))

        // The signed input is the two base64url segments joined by a dot. It is hashed here so
        // signHash receives a 32-byte SHA-256 digest, and the result is returned as
        // header.payload.signature.
        val signingInput = "$b64Header.$b64Payload"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(signingInput.toByteArray(Charsets.US_ASCII))
        val signature = SecureEnclave.signHash("com.selvario.app.dpop.signing.v1", hash)
        val b64Signature = urlEncoder.encodeToString(signature)

        return "$b64Header.$b64Payload.$b64Signature"
    }

    /**
     * Builds a DPoP proof. jti is a fresh random UUID per call, htm and htu bind the request
     * method and URL, and nonce echoes the caller's value.
     */
    override suspend fun createProof(method: String, url: String, nonce: String, accessToken: String?): String {
        SecureEnclave.ensureKey("com.selvario.app.dpop.signing.v1", false)

        val jwk = SecureEnclave.getPublicKey("com.selvario.app.dpop.signing.v1").toJwk()
        val header = """{"typ":"dpop+jwt","alg":"ES256","jwk":$jwk}"""
        val b64Header = urlEncoder.encodeToString(header.toByteArray(Charsets.UTF_8))

        val payload = buildString {
            append("""{"jti":"${UUID.randomUUID()}"""")
            append(""","htm":"${method.escapeJson()}"""")
            append(""","htu":"${url.escapeJson()}"""")
            append(""","iat":${System.currentTimeMillis() / 1000}""")
            append(""","nonce":"${nonce.escapeJson()}"""")
            // ath is the base64url SHA-256 of the access token, and it is left out when no token
            // is given.
            if (accessToken != null) {
                val digest = MessageDigest.getInstance("SHA-256").digest(accessToken.toByteArray(Charsets.US_ASCII))
                append(""","ath":"${urlEncoder.encodeToString(digest)}"""")
            }
            append("}")
        }
        val b64Payload = urlEncoder.encodeToString(payload.toByteArray(Charsets.UTF_8))

        val signingInput = "$b64Header.$b64Payload"
        val hash = MessageDigest.getInstance("SHA-256").digest(signingInput.toByteArray(Charsets.US_ASCII))
        val signature = SecureEnclave.signHash("com.selvario.app.dpop.signing.v1", hash)
        val b64Signature = urlEncoder.encodeToString(signature)

        return "$b64Header.$b64Payload.$b64Signature"
    }

    /**
     * The key id is the whole raw ECDH public key in base64url, so a 65-byte point gives an
     * 87-character string.
     */
    override fun getKeyId(): String {
        SecureEnclave.ensureKey("com.selvario.app.ecdh.v1", true)
        val publicKey = SecureEnclave.getPublicKey("com.selvario.app.ecdh.v1")
        return urlEncoder.encodeToString(publicKey)
    }

    override suspend fun decryptVideoKey(bundle: String): ByteArray {
        val decoded = urlDecoder.decode(bundle)
        // The bundle layout is a 65-byte ephemeral public key, a 12-byte GCM nonce, then 32 bytes
        // of ciphertext that end in the 16-byte tag. That gives 65+12+32=109 bytes, and the
        // decrypted result is 16 bytes.
        require(decoded.size == 109) { "Invalid bundle size: ${decoded.size}, expected 109" }

        val ephemeralPublicKey = decoded.copyOfRange(0, 65)
        val nonce = decoded.copyOfRange(65, 77)
        val ciphertext = decoded.copyOfRange(77, 109)

        SecureEnclave.ensureKey("com.selvario.app.ecdh.v1", true)
        val ecdhSecret = SecureEnclave.deriveSharedSecret("com.selvario.app.ecdh.v1", ephemeralPublicKey)
        // This info string differs from the one in encryptCheckinBundle, so the two uses would get
        // different AES keys even from the same shared secret.
        val aesKey = deriveHkdfKey(ecdhSecret, ByteArray(0), "saral-video-key".toByteArray(), 32)
        // The raw secret is zeroed as soon as the AES key exists.
        ecdhSecret.fill(0)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), spec)
        // doFinal checks the tag before returning plaintext. A tampered or wrongly keyed bundle
        // throws AEADBadTagException.
        val plain = cipher.doFinal(ciphertext)
        aesKey.fill(0)

        return plain
    }

    // ─── Private Helpers ──────────────────────────────────────────────────────────

    private fun ByteArray.toJwk(): String {
        // Accepts only an uncompressed point: 0x04 followed by a 32-byte X and a 32-byte Y. Any
        // other input throws IllegalArgumentException.
        require(this.size == 65 && this[0] == 0x04.toByte())
        val x = this.copyOfRange(1, 33)
        val y = this.copyOfRange(33, 65)
        return """{"kty":"EC","crv":"P-256","x":"${urlEncoder.encodeToString(x)}","y":"${urlEncoder.encodeToString(y)}"}"""
    }

    /**
     * HKDF with HMAC-SHA256. Extract turns salt and ikm into a 32-byte pseudorandom key, and
     * expand chains T(n)=HMAC(prk, T(n-1)||info||n) until length bytes are filled.
     */
    private fun deriveHkdfKey(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt is replaced by a hash-length array of zeros, HKDF's defined default.
        val actualSalt = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(actualSalt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val result = ByteArray(length)
        var offset = 0
        var counter = 1
        var prev = ByteArray(0)
        // For length 32 the loop runs once: counter 1 yields one 32-byte block, toCopy is 32 and
        // offset reaches length. A length of 40 would take a second block and copy 8 bytes of it.
        while (offset < length) {
            mac.update(prev)
            mac.update(info)
            mac.update(counter.toByte())
            prev = mac.doFinal()
            val toCopy = minOf(prev.size, length - offset)
            prev.copyInto(result, offset, 0, toCopy)
            offset += toCopy
            counter++
        }
        return result
    }

    /**
     * The server can recover the same AES key from clientEcdhPublicKey, its own private key and
     * the same info string. nonce is passed through unencrypted.
     */
    override fun encryptCheckinBundle(nonce: String, serverPublicKey: String, plaintext: String): EncryptedCheckinBundle {
        SecureEnclave.ensureKey("com.selvario.app.ecdh.v1", true)

        val serverPublicKeyBytes = urlDecoder.decode(serverPublicKey)

        // Derive shared secret using Secure Enclave ECDH
        val sharedSecret = SecureEnclave.deriveSharedSecret("com.selvario.app.ecdh.v1", serverPublicKeyBytes)

        // Derive AES key using HKDF
        val aesKey = deriveHkdfKey(
            sharedSecret,
            ByteArray(0), // No salt
            "saral-checkin-encryption-v1".toByteArray(),
            32 // 256-bit key
        )

        // Wipe shared secret from memory
        sharedSecret.fill(0)

        // Generate random IV for AES-GCM
        val iv = ByteArray(12)
        // Static ECDH against the same server key gives the same AES key on every call, so this
        // fresh random IV is what keeps GCM nonces from repeating.
        SecureRandom().nextBytes(iv)

        // Encrypt data using AES-GCM
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv) // 128-bit authentication tag
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), spec)

        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        val ciphertext = cipher.doFinal(plaintextBytes)

        // Wipe AES key from memory
        aesKey.fill(0)

        // Get our ECDH public key
        val ourPublicKeyBytes = SecureEnclave.getPublicKey("com.selvario.app.ecdh.v1")
        val ourPublicKey = urlEncoder.encodeToString(ourPublicKeyBytes)

        // Combine IV and ciphertext for sending to server
        val encryptedData = iv + ciphertext
        // encryptedPayload is the IV followed by the ciphertext and tag, so its size is 12 +
        // plaintext length + 16 bytes. For example, 100 UTF-8 bytes give 128.
        val encryptedDataB64 = urlEncoder.encodeToString(encryptedData)

        return EncryptedCheckinBundle(
            nonce = nonce,
            clientEcdhPublicKey = ourPublicKey,
            encryptedPayload = encryptedDataB64
        )
    }

    /**
     * Writes to standard output with a fixed prefix.
     */
    private fun logError(message: String) {
        println("[MacHardwareSecurity] $message")
    }
}
