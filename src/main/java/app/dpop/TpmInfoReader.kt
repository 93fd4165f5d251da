/*
 * Reads TPM-related properties from a CNG key handle through the NCrypt JNA binding. Each read
 * makes a size-probe call and then a buffered read. readPlatformInfo combines two properties into
 * one hex text record, and readEkPublicKey returns one property raw.
 */
package app.dpop

import app.crypto.NCryptLibrary
import com.sun.jna.Pointer
import com.sun.jna.WString

object TpmInfoReader {

    /**
     * Read platform type and TPM version as a simple identifier.
     * Returns a canonical byte representation for the platform info.
     */
    fun readPlatformInfo(ncrypt: NCryptLibrary, handle: Pointer): ByteArray? {
        val platformType = getCngProperty(ncrypt, handle, "PCP_PLATFORM_TYPE")
        val tpmVersion = getCngProperty(ncrypt, handle, "PCP_TPM_VERSION")

        // This returns null only when both reads fail. A single missing value is written as
        // "unavailable": bytes 01 02 give "platformType=0102;tpmVersion=unavailable".
        if (platformType == null && tpmVersion == null) return null

        val parts = mutableListOf<String>()
        // Each byte becomes two lowercase hex digits, negative bytes included.
        parts.add("platformType=${platformType?.joinToString("") { "%02x".format(it) } ?: "unavailable"}")
        parts.add("tpmVersion=${tpmVersion?.joinToString("") { "%02x".format(it) } ?: "unavailable"}")

        return parts.joinToString(";").toByteArray(Charsets.UTF_8)
    }

    /**
     * Best-effort EK public key from TPM.
     * Returns null if not accessible.
     */
    fun readEkPublicKey(ncrypt: NCryptLibrary, handle: Pointer): ByteArray? {
        return getCngProperty(ncrypt, handle, "PCP_EKPUB")
    }

    private fun getCngProperty(ncrypt: NCryptLibrary, handle: Pointer, propName: String): ByteArray? {
        val sizeRef = com.sun.jna.ptr.IntByReference()
        // A null buffer with size 0 asks NCrypt only for the needed size. A failure or a size of
        // zero is treated as an absent property.
        val probe = ncrypt.NCryptGetProperty(handle, WString(propName), null, 0, sizeRef, 0)
        if (!NCryptLibrary.isSuccess(probe) || sizeRef.value <= 0) return null

        val size = sizeRef.value
        val buffer = com.sun.jna.Memory(size.toLong())
        val result = ncrypt.NCryptGetProperty(handle, WString(propName), buffer, size, sizeRef, 0)
        // The second call rewrites sizeRef with the number of bytes actually written, which sets
        // the length of the returned array.
        return if (NCryptLibrary.isSuccess(result)) buffer.getByteArray(0, sizeRef.value) else null
    }
}
