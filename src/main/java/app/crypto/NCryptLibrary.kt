/*
 * Declares a JNA interface over the native ncrypt library whose methods mirror CNG key-storage
 * calls: open a provider, create or open keys, set and read properties, export, sign, agree on
 * secrets, import, derive and create claims. Handles travel as Pointer values filled through
 * PointerByReference out-parameters, and NCryptFreeObject releases them. Every method returns a
 * status Int that callers test with isSuccess. The companion holds provider, algorithm, property
 * and flag constants and loads the binding lazily the first time library is read, choosing the
 * calling convention by platform.
 */
package app.crypto

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * JNA binding to `ncrypt.dll`.
 *
 * All functions return a status code as a signed [Int]; a value of
 * [ERROR_SUCCESS] (`0`) means success.
 */
interface NCryptLibrary : StdCallLibrary {

    // --- provider ---
    fun NCryptOpenStorageProvider(phProvider: PointerByReference, pszProviderName: WString, dwFlags: Int): Int
    /**
     * Releases a provider, key or secret handle obtained from the other calls; each handle
     * returned through a PointerByReference needs its own release.
     */
    fun NCryptFreeObject(hObject: Pointer): Int
    /**
     * A null pszKeyName creates an unnamed key that is not persisted. The key cannot be used until
     * NCryptFinalizeKey runs, so properties such as length, export policy or key usage must be set
     * between the two calls.
     */
    fun NCryptCreatePersistedKey(
        hProvider: Pointer,
        phKey: PointerByReference,
        pszAlgId: WString,
        pszKeyName: WString?,
        dwLegacyKeySpec: Int,
        dwFlags: Int,
    ): Int

    fun NCryptOpenKey(
        hProvider: Pointer,
        phKey: PointerByReference,
        pszKeyName: WString,
        dwLegacyKeySpec: Int,
        dwFlags: Int,
    ): Int

    /**
     * Completes a key made by NCryptCreatePersistedKey after its properties are set; signing,
     * export or agreement on an unfinalized key fails.
     */
    fun NCryptFinalizeKey(hKey: Pointer, dwFlags: Int): Int
    fun NCryptDeleteKey(hKey: Pointer, dwFlags: Int): Int

    // --- properties & export ---
    fun NCryptSetProperty(
        hObject: Pointer,
        pszProperty: WString,
        pbInput: Pointer,
        cbInput: Int,
        dwFlags: Int,
    ): Int

    /**
     * Passing a null pbOutput with cbOutput 0 returns only the required size in pcbResult, so
     * callers allocate a buffer and call again.
     */
    fun NCryptGetProperty(
        hObject: Pointer,
        pszProperty: WString,
        pbOutput: Pointer?,
        cbOutput: Int,
        pcbResult: IntByReference,
        dwFlags: Int,
    ): Int

    /**
     * Uses the same size-then-fill pattern as NCryptGetProperty; a null hExportKey asks for the
     * blob without wrapping it under another key.
     */
    fun NCryptExportKey(
        hKey: Pointer,
        hExportKey: Pointer?,
        pszBlobType: WString,
        pParameterList: Pointer?,
        pbOutput: Pointer?,
        cbOutput: Int,
        pcbResult: IntByReference,
        dwFlags: Int,
    ): Int

    // --- ECDSA ---
    fun NCryptSignHash(
        hKey: Pointer,
        pPaddingInfo: Pointer?,
        pbHashValue: Pointer,
        cbHashValue: Int,
        pbSignature: Pointer?,
        cbSignature: Int,
        pcbResult: IntByReference,
        dwFlags: Int,
    ): Int

    // --- ECDH ---
    fun NCryptSecretAgreement(
        hPrivKey: Pointer,
        hPubKey: Pointer,
        phAgreedSecret: PointerByReference,
        dwFlags: Int,
    ): Int

    // --- imports ---
    fun NCryptImportKey(
        hProvider: Pointer,
        hImportKey: Pointer?,
        pszBlobType: WString,
        pParameterList: Pointer?,
        phKey: PointerByReference,
        pbData: Pointer,
        cbData: Int,
        dwFlags: Int,
    ): Int

    /**
     * Turns the handle produced by NCryptSecretAgreement into key bytes using the KDF named in
     * pwszKDF.
     */
    fun NCryptDeriveKey(
        hSharedSecret: Pointer,
        pwszKDF: WString,
        pParameterList: Pointer?,
        pbDerivedKey: Pointer?,
        cbDerivedKey: Int,
        pcbResult: IntByReference,
        dwFlags: Int,
    ): Int

    fun NCryptCreateClaim(
        hSubjectKey: Pointer,
        hAuthorityKey: Pointer?,
        dwClaimType: Int,
        pParameterList: Pointer?,
        pbClaimBlob: Pointer?,
        cbClaimBlob: Int,
        pcbResult: IntByReference,
        dwFlags: Int,
    ): Int

    /**
     * The string constants are passed as WString, so they reach the native side as UTF-16.
     */
    companion object {
        // Provider names.
        const val MS_PLATFORM_CRYPTO_PROVIDER = "Microsoft Platform Crypto Provider"
        const val MS_KEY_STORAGE_PROVIDER = "Microsoft Software Key Storage Provider"

        // Algorithm identifiers.
        const val BCRYPT_ECDSA_P256_ALGORITHM = "ECDSA_P256"
        const val BCRYPT_ECDH_P256_ALGORITHM = "ECDH_P256"

        // Property names (NCRYPT_*_PROPERTY from ncrypt.h).
        const val NCRYPT_LENGTH_PROPERTY = "Length"
        const val NCRYPT_EXPORT_POLICY_PROPERTY = "Export Policy"
        const val NCRYPT_KEY_USAGE_PROPERTY = "Key Usage"
        const val NCRYPT_UI_POLICY_PROPERTY = "UI Policy"
        const val NCRYPT_NAME_PROPERTY = "Name"
        const val NCRYPT_ALGORITHM_PROPERTY = "Algorithm"
        const val NCRYPT_PCP_PLATFORM_TYPE_PROPERTY = "PCP_PLATFORM_TYPE"
        const val NCRYPT_PCP_PROVIDER_VERSION_PROPERTY = "PCP_PROVIDER_VERSION"

        // Flags.
        const val NCRYPT_OVERWRITE_KEY_FLAG = 0x00000080
        const val NCRYPT_MACHINE_KEY_FLAG = 0x00000020
        const val NCRYPT_SILENT_FLAG = 0x00000040
        const val NCRYPT_NO_KEY_VALIDATION = 0x00000008

        /**
         * Export policy bits, set through NCRYPT_EXPORT_POLICY_PROPERTY.
         */
        const val NCRYPT_ALLOW_EXPORT_FLAG = 0x00000001
        const val NCRYPT_ALLOW_PLAINTEXT_EXPORT_FLAG = 0x00000002
        /**
         * Shares the value 2 with NCRYPT_ALLOW_PLAINTEXT_EXPORT_FLAG but belongs to the key usage
         * property, so the two are read against different properties.
         */
        const val NCRYPT_ALLOW_SIGNING_FLAG = 0x00000002
        const val NCRYPT_ALLOW_KEY_AGREEMENT_FLAG = 0x00000004
        const val NCRYPT_ALLOW_ALL_USAGES = 0x00ffffff

        /**
         * isSuccess compares against this value exactly, so any nonzero status, positive or
         * negative, counts as failure.
         */
        const val ERROR_SUCCESS = 0

        const val BCRYPT_PAD_NONE = 0

        /**
         * Initialization runs on first access; if Native.load throws, Kotlin's synchronized lazy
         * does not cache the failure and the next access tries again.
         */
        val library: NCryptLibrary by lazy { loadLibrary() }

        fun isSuccess(status: Int): Boolean = status == ERROR_SUCCESS

        /**
         * The map plus operator returns a new map, so the shared DEFAULT_OPTIONS map is not
         * modified, and the added entry replaces any calling-convention entry it already had.
         */
        private fun loadLibrary(): NCryptLibrary =
            // Stdcall exists only on Windows; elsewhere (the stand-in libncrypt.so) the C convention.
            Native.load("ncrypt", NCryptLibrary::class.java, if (Platform.isWindows()) W32APIOptions.DEFAULT_OPTIONS
                else W32APIOptions.DEFAULT_OPTIONS + (Library.OPTION_CALLING_CONVENTION to Function.C_CONVENTION))
    }
}
