package app.dpop

import app.crypto.EccBlobConverter
import app.crypto.NCryptLibrary
import com.selvario.models.EncryptedCheckinBundle
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Windows desktop implementation of [AttestationProvider] using CNG (Cryptography API: Next Generation)
 * via JNA to access the Windows TPM (if available) or the software KSP fallback.
 *
 * Two ECC P-256 keys are maintained:
 *   - SelvaRio_Sign_v1: ECDSA signing key
 *   - SelvaRio_ECDH_v1: ECDH key-agreement key
 *
 * Key storage priority:
 *   1. "Microsoft Platform Crypto Provider" (TPM-backed) — preferred
 *   2. "Microsoft Software Key Storage Provider" (software fallback) — if no TPM
 */
class WinHardwareSecurity : AttestationProvider {

    private val ncrypt = NCryptLibrary.library
    /**
     * Kotlin's lazy retries the initializer on the next access if it throws. If neither provider
     * opens, every later key operation throws the same RuntimeException again.
     */
    private val providerHandle: ProviderHandle by lazy { openProvider() }

    /**
     * Initializes CNG keys used by the desktop flows. Failures are logged, not thrown.
     */
    init {
        // These are separate try blocks so that a failed signing-key setup still lets the ECDH key
        // be created, and the reverse. Both keys are also checked again before each use.
        try {
            ensureSigningKey()
        } catch (e: Exception) {
            log("Signing key init FAILED: ${e.message}")
        }
        try {
            ensureEcdhKey()
        } catch (e: Exception) {
            log("ECDH key init FAILED: ${e.message}")
        }
    }

    override suspend fun attest(nonce: String): String {
        //   nonceBinding = SHA-256(base64UrlDecode(nonce) + publicKey)
        ensureSigningKey()
        val publicKey = exportPublicKey(SIGN_KEY_ALIAS)
        // The decoder also accepts unpadded base64url, the form the encoder here produces.
        val nonceBytes = urlDecoder.decode(nonce)
        // The digest covers the decoded nonce bytes followed by the 65-byte public point. A
        // 32-byte nonce therefore hashes 97 bytes into a 32-byte binding.
        val nonceBinding = MessageDigest.getInstance("SHA-256").digest(nonceBytes + publicKey)
        val signature = signHash(SIGN_KEY_ALIAS, nonceBinding)

        // Collect TPM platform info (non-fatal).
        val platformInfo: ByteArray? = try {
            TpmInfoReader.readPlatformInfo(ncrypt, providerHandle.handle)
        } catch (e: Exception) {
            log("TPM platform info unavailable (non-fatal): ${e.message}")
            null
        }

        // Read EK public key (non-fatal)
        val ekPublicKey: ByteArray? = try {
            TpmInfoReader.readEkPublicKey(ncrypt, providerHandle.handle)
        } catch (e: Exception) {
            log("EK public key unavailable (non-fatal, likely needs admin): ${e.message}")
            null
        }

        // JSON is built manually (no JSON library required).
        return buildString {
            append("{")
            append("\"type\":\"$ATTESTATION_TYPE\",")
            append("\"tpmBacked\":${providerHandle.isTpmBacked},")
            // Always false; no EK certificate is read here.
            append("\"ekCertAvailable\":false,")
            append("\"publicKey\":\"${urlEncoder.encodeToString(publicKey)}\",")
            append("\"nonceBinding\":\"${urlEncoder.encodeToString(nonceBinding)}\",")
            append("\"signature\":\"${urlEncoder.encodeToString(signature)}\"")
            // Optional fields are left out entirely rather than written as null.
            if (platformInfo != null) append(",\"platformInfo\":\"${urlEncoder.encodeToString(platformInfo)}\"")
            if (ekPublicKey != null) append(",\"ekPublicKey\":\"${urlEncoder.encodeToString(ekPublicKey)}\"")
            append("}")
        }
    }

    override suspend fun createProof(
        httpMethod: String,
        httpTarget: String,
        nonce: String,
        accessToken: String?
    ): String {
        ensureSigningKey()
        // The JWK embeds the signing public key, so the proof carries what is needed to verify it.
        val header = """{"typ":"dpop+jwt","alg":"ES256","jwk":${toJwk(exportPublicKey(SIGN_KEY_ALIAS))}}"""
        val encodedHeader = urlEncoder.encodeToString(header.toByteArray(Charsets.UTF_8))
        // iat is whole seconds since the epoch, not milliseconds.
        val iat = System.currentTimeMillis() / 1000
        // Compute ath = base64url(SHA-256(accessToken)) when an access token is present.
        val athJson = if (accessToken != null) {
            // The hash covers the token's ASCII bytes exactly as sent, with no decoding.
            val ath = MessageDigest.getInstance("SHA-256")
                .digest(accessToken.toByteArray(Charsets.US_ASCII))
            ""","ath":"${urlEncoder.encodeToString(ath)}""""
        } else ""
        val payload = """{"jti":"${UUID.randomUUID()}","htm":"$httpMethod","htu":"$httpTarget","iat":$iat,"nonce":"$nonce"$athJson}"""
        val encodedPayload = urlEncoder.encodeToString(payload.toByteArray(Charsets.UTF_8))

        val signingInput = "$encodedHeader.$encodedPayload"
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(signingInput.toByteArray(Charsets.US_ASCII))
        val signatureRaw = signHash(SIGN_KEY_ALIAS, hash)
        // NCryptSignHash returns raw r||s, which is the layout JWS ES256 uses.

        return "$signingInput.${urlEncoder.encodeToString(signatureRaw)}"
    }

    override fun getKeyId(): String {
        ensureEcdhKey()
        val rawKey = exportPublicKey(ENCRYPT_KEY_ALIAS)
        // A 65-byte point encodes to 87 unpadded base64url characters.
        return urlEncoder.encodeToString(rawKey)
    }

    override suspend fun decryptVideoKey(encryptedBundleB64: String): ByteArray {
        val bundle = urlDecoder.decode(encryptedBundleB64)
        // The layout is 65 + 12 + 32 = 109 bytes. The 32-byte tail is a 16-byte plaintext followed
        // by a 16-byte GCM tag, so any other length is rejected before touching the key.
        if (bundle.size != VIDEO_KEY_BUNDLE_SIZE) {
            throw IllegalArgumentException("Invalid bundle size: ${bundle.size}, expected $VIDEO_KEY_BUNDLE_SIZE")
        }
        val ephemeralPub = bundle.copyOfRange(0, 65)
        val nonce = bundle.copyOfRange(65, 77)
        val ciphertextAndTag = bundle.copyOfRange(77, bundle.size)

        ensureEcdhKey()
        val sharedSecret = deriveSharedSecret(ENCRYPT_KEY_ALIAS, ephemeralPub)

        // HKDF-SHA-256 with an empty salt (zero key) and the video-key info.
        val derivedKey = hkdfSha256(sharedSecret, ByteArray(0), HKDF_INFO, HKDF_KEY_LEN)
        // The raw secret is wiped once HKDF has consumed it.
        sharedSecret.fill(0)
        val cipher = Cipher.getInstance(DESKTOP_AES_TRANSFORM)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derivedKey, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        // Throws AEADBadTagException when the tag does not verify, for example after a wrong
        // ephemeral key or a tampered byte. Nothing is returned in that case.
        val plaintext = cipher.doFinal(ciphertextAndTag)
        derivedKey.fill(0)
        return plaintext
    }

    override fun encryptCheckinBundle(nonce: String, serverPublicKey: String, plaintext: String): EncryptedCheckinBundle? {
        return null
    }

    /**
     * Opens an NCrypt storage provider.
     * Attempts the TPM-backed provider first; falls back to the software KSP.
     */
    private fun openProvider(): ProviderHandle {
        val tpmHandle = openStorageProvider(MS_PLATFORM_CRYPTO_PROVIDER)
        if (tpmHandle != null) {
            log("Opened TPM-backed provider: $MS_PLATFORM_CRYPTO_PROVIDER")
            return ProviderHandle(tpmHandle, isTpmBacked = true)
        }

        log("TPM provider unavailable, falling back to software KSP")
        val softwareHandle = openStorageProvider(MS_SOFTWARE_KSP)
            ?: throw RuntimeException("Neither TPM nor software key storage provider available")
        return ProviderHandle(softwareHandle, isTpmBacked = false)
    }

    /**
     * Attempts to open an NCrypt storage provider by name.
     * Returns the provider handle on success, or null if the provider is not available.
     */
    private fun openStorageProvider(providerName: String): Pointer? {
        // The returned provider handle is kept for the lifetime of this object.
        val phProvider = PointerByReference()
        val pszProviderName = WString(providerName)
        val status = ncrypt.NCryptOpenStorageProvider(phProvider, pszProviderName, 0)
        if (!NCryptLibrary.isSuccess(status)) {
            log("NCryptOpenStorageProvider('$providerName') failed: status=0x${status.toString(16)}")
            return null
        }
        return phProvider.value
    }

    /**
     * Ensures the ECDSA signing key (SelvaRio_Sign_v1) exists in the provider.
     * Creates it as an ECDSA P-256 key with signing key usage if absent.
     */
    private fun ensureSigningKey() {
        // An existing key is reused, so the public key and key id stay stable across runs.
        // Creation only happens when the key cannot be opened.
        if (keyExists(SIGN_KEY_ALIAS)) return
        createPersistedKey(
            keyName = SIGN_KEY_ALIAS,
            algorithm = "ECDSA_P256",
            keyUsage = NCryptLibrary.NCRYPT_ALLOW_SIGNING_FLAG
        )
    }

    /**
     * Ensures the ECDH key-agreement key (SelvaRio_ECDH_v1) exists in the provider.
     * Creates it as an ECDH P-256 key with key-agreement usage if absent.
     */
    private fun ensureEcdhKey() {
        if (keyExists(ENCRYPT_KEY_ALIAS)) return
        createPersistedKey(
            keyName = ENCRYPT_KEY_ALIAS,
            algorithm = "ECDH_P256",
            keyUsage = NCryptLibrary.NCRYPT_ALLOW_KEY_AGREEMENT_FLAG
        )
    }

    /**
     * Checks whether a key with the given name exists in the provider.
     */
    private fun keyExists(keyName: String): Boolean {
        val phKey = PointerByReference()
        val status = ncrypt.NCryptOpenKey(providerHandle.handle, phKey, WString(keyName), 0, 0)
        // The probe handle is released immediately; callers reopen the key with openKey when they
        // need it.
        if (NCryptLibrary.isSuccess(status)) {
            ncrypt.NCryptFreeObject(phKey.value)
            return true
        }
        return false
    }

    /**
     * Opens an existing key by name. The caller must free the returned handle with NCryptFreeObject.
     */
    private fun openKey(keyName: String): Pointer {
        val phKey = PointerByReference()
        val status = ncrypt.NCryptOpenKey(providerHandle.handle, phKey, WString(keyName), 0, 0)
        if (!NCryptLibrary.isSuccess(status)) {
            throw RuntimeException("NCryptOpenKey('$keyName') failed: status=0x${status.toString(16)}")
        }
        return phKey.value
    }

    /**
     * Creates a new key in the provider (overwriting any existing one), sets its usage and finalizes it.
     */
    private fun createPersistedKey(keyName: String, algorithm: String, keyUsage: Int) {
        val phKey = PointerByReference()
        val status = ncrypt.NCryptCreatePersistedKey(
            providerHandle.handle, phKey, WString(algorithm), WString(keyName), 0, NCryptLibrary.NCRYPT_OVERWRITE_KEY_FLAG
        )
        if (!NCryptLibrary.isSuccess(status)) {
            throw RuntimeException("NCryptCreatePersistedKey failed: status=0x${status.toString(16)}")
        }

        val keyHandle = phKey.value
        try {
            // "Key Usage" is a DWORD (4 bytes). We allocate a 4-byte
            // buffer holding the integer value.
            val keyUsagePtr = Memory(4)
            keyUsagePtr.setInt(0, keyUsage)
            val propStatus = ncrypt.NCryptSetProperty(
                keyHandle,
                WString("Key Usage"),
                keyUsagePtr,
                4,
                0
            )
            if (!NCryptLibrary.isSuccess(propStatus)) {
                // A failed usage property is only logged. The key is still finalized with the
                // provider's default usage.
                log("Warning: failed to set key usage property: 0x${propStatus.toString(16)}")
            }

            val finalizeStatus = ncrypt.NCryptFinalizeKey(keyHandle, 0)
            if (!NCryptLibrary.isSuccess(finalizeStatus)) {
                throw RuntimeException("NCryptFinalizeKey failed: status=0x${finalizeStatus.toString(16)}")
            }
        } finally {
            // The handle is freed in every case, including when finalization throws.
            ncrypt.NCryptFreeObject(keyHandle)
        }
    }

    /**
     * Reads a CNG key and returns its uncompressed public point as raw 0x04 || X || Y (65 bytes).
     */
    private fun exportPublicKey(keyName: String): ByteArray {
        val keyHandle = openKey(keyName)
        try {
            val blobType = WString("ECCPUBLICBLOB")
            // DWORD output parameter; use a 4-byte IntByReference.
            val requiredSize = IntByReference()
            // This is the size query: with a null buffer CNG only reports the needed length. The
            // second call fills the buffer and resets requiredSize to the bytes actually written,
            // which is what gets read.
            var status = ncrypt.NCryptExportKey(keyHandle, null, blobType, null, null, 0, requiredSize, 0)
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptExportKey (size query) failed: status=0x${status.toString(16)}")
            }

            val outputSize = requiredSize.value
            val outputPtr = Memory(outputSize.toLong())
            status = ncrypt.NCryptExportKey(keyHandle, null, blobType, null, outputPtr, outputSize, requiredSize, 0)
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptExportKey failed: status=0x${status.toString(16)}")
            }

            // requiredSize is read after the second call, so only bytes CNG actually wrote are
            // copied.
            val blobBytes = outputPtr.getByteArray(0, requiredSize.value)
            return EccBlobConverter.toUncompressedPoint(blobBytes)
        } finally {
            ncrypt.NCryptFreeObject(keyHandle)
        }
    }

    /**
     * Performs ECDSA signing over a pre-computed SHA-256 hash using the keyName key.
     * Returns the signature exactly as NCryptSignHash produces it (raw r||s).
     */
    private fun signHash(keyName: String, hash: ByteArray): ByteArray {
        val keyHandle = openKey(keyName)
        try {
            // Any length other than 32 is rejected before native code runs. The finally block
            // still frees the opened key.
            if (hash.size != SHA256_LEN) {
                throw IllegalArgumentException("Expected SHA-256 hash (${SHA256_LEN} bytes), got ${hash.size}")
            }

            val hashPtr = Memory(hash.size.toLong())
            hashPtr.write(0, hash, 0, hash.size)

            // DWORD output parameter; use a 4-byte IntByReference.
            val requiredSize = IntByReference()
            var status = ncrypt.NCryptSignHash(
                keyHandle, null, hashPtr, hash.size, null, 0, requiredSize, 0
            )
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptSignHash (size query) failed: status=0x${status.toString(16)}")
            }

            // For P-256 this is 64 bytes: 32-byte r followed by 32-byte s.
            val sigSize = requiredSize.value
            val sigBuffer = Memory(sigSize.toLong())
            status = ncrypt.NCryptSignHash(
                keyHandle, null, hashPtr, hash.size, sigBuffer, sigSize, requiredSize, 0
            )
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptSignHash failed: status=0x${status.toString(16)}")
            }

            return sigBuffer.getByteArray(0, requiredSize.value)
        } finally {
            ncrypt.NCryptFreeObject(keyHandle)
        }
    }

    /**
     * Performs ECDH key agreement between the private key identified by [keyName]
     * and the peer's public key.
     *
     * Uses NCryptSecretAgreement + NCryptDeriveKey with the TRUNCATE (raw secret) KDF
     * and a 32-byte buffer to obtain the raw shared secret.
     *
     * CNG returns the raw secret little-endian; the output is reversed to big-endian.
     *
     * @param keyName   the alias of the local ECDH private key
     * @param peerDer   the peer's uncompressed public point (0x04 || X || Y)
     * @return the 32-byte raw shared secret (big-endian)
     */
    private fun deriveSharedSecret(keyName: String, peerDer: ByteArray): ByteArray {
        val privateKeyHandle = openKey(keyName)
        var peerKeyHandle: Pointer? = null
        var secretHandle: Pointer? = null
        try {
            // Import the peer's public key into a temporary CNG key handle.
            val cngBlob = EccBlobConverter.toEccBlob(peerDer)
            val blobPtr = Memory(cngBlob.size.toLong())
            blobPtr.write(0, cngBlob, 0, cngBlob.size)
            val phPeerKey = PointerByReference()
            var status = ncrypt.NCryptImportKey(
                providerHandle.handle, null,
                WString("ECCPUBLICBLOB"),
                null, phPeerKey, blobPtr, cngBlob.size, 0
            )
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptImportKey (peer pubkey) failed: status=0x${status.toString(16)}")
            }
            peerKeyHandle = phPeerKey.value

            // Perform secret agreement between the local private key and the peer public key.
            val phSecret = PointerByReference()
            // The import above succeeded, so the peer handle is set here.
            status = ncrypt.NCryptSecretAgreement(privateKeyHandle, peerKeyHandle!!, phSecret, 0)
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptSecretAgreement failed: status=0x${status.toString(16)}")
            }
            secretHandle = phSecret.value

            // Derive the raw shared secret with the TRUNCATE KDF into a 32-byte buffer,
            // then reverse it from CNG's little-endian order to big-endian.
            val outputSize = SHARED_SECRET_AES_LEN
            val outputPtr = Memory(outputSize.toLong())
            val requiredSize = IntByReference()
            status = ncrypt.NCryptDeriveKey(
                secretHandle!!, WString("TRUNCATE"), null,
                outputPtr, outputSize, requiredSize, 0
            )
            if (!NCryptLibrary.isSuccess(status)) {
                throw RuntimeException("NCryptDeriveKey(RAW_SECRET) failed: status=0x${status.toString(16)}")
            }

            // CNG hands back the TRUNCATE secret little-endian. Reversing it gives the big-endian
            // X coordinate a JCA or standard ECDH peer would compute, so both sides feed identical
            // bytes into HKDF.
            return outputPtr.getByteArray(0, requiredSize.value).reversedArray()
        } finally {
            // Handles are null when an earlier step failed, so only objects that were actually
            // created get freed, in reverse order of creation.
            secretHandle?.let { ncrypt.NCryptFreeObject(it) }
            peerKeyHandle?.let { ncrypt.NCryptFreeObject(it) }
            ncrypt.NCryptFreeObject(privateKeyHandle)
        }
    }

    /** Converts an uncompressed EC point (65 bytes, 0x04 prefix) to a JWK string. */
    private fun toJwk(ecPoint: ByteArray): String {
        // Anything but a 65-byte point starting with 0x04 throws IllegalArgumentException.
        require(ecPoint.size == 65 && ecPoint[0] == 0x04.toByte())
        // X is bytes 1..32 and Y is bytes 33..64. Each 32-byte coordinate encodes to 43
        // characters.
        val x = urlEncoder.encodeToString(ecPoint.copyOfRange(1, 33))
        val y = urlEncoder.encodeToString(ecPoint.copyOfRange(33, 65))
        return """{"kty":"EC","crv":"P-256","x":"$x","y":"$y"}"""
    }

    /**
     * RFC 5869 HKDF-SHA-256. Used by [decryptVideoKey] to stretch the ECDH
     * shared secret into a 32-byte AES key.
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty salt becomes 32 zero bytes, one SHA-256 output length, as HKDF specifies for an
        // absent salt.
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))

        val result = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        var blockIndex = 1
        // Each round yields 32 bytes, so HKDF_KEY_LEN of 32 takes one round with counter 1. The
        // counter is one byte, which caps output at 255 rounds.
        while (offset < length) {
            mac.update(t)
            mac.update(info)
            mac.update(blockIndex.toByte())
            t = mac.doFinal()
            val copyLen = minOf(t.size, length - offset)
            t.copyInto(result, offset, 0, copyLen)
            offset += copyLen
            blockIndex++
        }
        return result
    }

    /**
     * A provider handle holder that tracks whether the opened provider
     * is TPM-backed or a software fallback.
     */
    private data class ProviderHandle(
        val handle: Pointer,
        val isTpmBacked: Boolean
    )

    private fun log(message: String) {
        println("[WinHardwareSecurity] $message")
    }

    companion object Constants {
        /**
         * JWS and JWK base64url values carry no '=' padding.
         */
        private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
        private val urlDecoder = Base64.getUrlDecoder()

        private const val SIGN_KEY_ALIAS = "SelvaRio_Sign_v1"
        private const val ENCRYPT_KEY_ALIAS = "SelvaRio_ECDH_v1"

        private const val MS_PLATFORM_CRYPTO_PROVIDER = "Microsoft Platform Crypto Provider"
        private const val MS_SOFTWARE_KSP = "Microsoft Software Key Storage Provider"

        private const val ATTESTATION_TYPE = "windows-keycustody"

        // SHA-256 digest length in bytes.
        private const val SHA256_LEN = 32

        // AES-GCM tag length in bits (16 bytes).
        private const val GCM_TAG_BITS = 128

        // Size of the raw ECDH shared secret buffer used as HKDF input.
        private const val SHARED_SECRET_AES_LEN = 32

        // HKDF-SHA-256 info for the video-key derivation.
        private val HKDF_INFO = "saral-video-key".toByteArray(Charsets.UTF_8)
        private const val HKDF_KEY_LEN = 32

        // Video key bundle wire layout: ephPub(65) || nonce(12) || ctTag(32).
        private const val VIDEO_KEY_BUNDLE_SIZE = 65 + 12 + 32

        // AES-GCM transformation for the JCA cipher.
        private const val DESKTOP_AES_TRANSFORM = "AES/GCM/NoPadding"
    }
}
