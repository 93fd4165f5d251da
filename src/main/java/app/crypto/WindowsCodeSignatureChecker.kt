/*
 * Reports an Authenticode status for an executable by calling WinVerifyTrust through JNA and, for
 * signed files, adding signer details read from a PowerShell Get-AuthenticodeSignature run.
 * checkSignature fills a WinTrustFileInfo, points a WinTrustData at it, makes a verify call and
 * then a close call with the same data, and maps the return code to valid, signed_untrusted_root,
 * unsigned or invalid, turning exceptions into unknown. describeSigner and querySignerDetails can
 * downgrade a signed result to invalid or leave the signer fields null. checkOwnExecutable runs
 * the same check on the current process's command path.
 */
package app.crypto

import com.selvario.models.CodeSignatureInfo
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.util.concurrent.TimeUnit

/**
 * Best-effort Authenticode check of a Windows binary via `WinVerifyTrust`.
 *
 * Any failure here degrades to an `"unknown"` status instead of surfacing an
 * exception; it is informational data, never a reason not to proceed.
 */
object WindowsCodeSignatureChecker {

    /**
     * These are HRESULTs stored as negative Ints because their unsigned values exceed
     * Int.MAX_VALUE, so they compare directly with the Int that WinVerifyTrust returns.
     */
    private const val noSignatureCode = -2146762496  // TRUST_E_NOSIGNATURE
    private const val untrustedRootCode = -2146762487  // CERT_E_UNTRUSTEDROOT
    private const val untrustedChainCode = -2146762486  // CERT_E_CHAINING

    private val winTrustLibrary by lazy { loadWinTrust() }

    fun checkSignature(executablePath: String): CodeSignatureInfo {
        return try {
            val fileInfo = WinTrustFileInfo().apply {
                pcwszFilePath = WString(executablePath)
            }
            val trustData = WinTrustData().apply {
                pFile = fileInfo.pointer
            }

            val actionGuid = WINTRUST_ACTION_GENERIC_VERIFY_V2.let { Guid.parse(it) }

            // JNA writes only the structure passed as an argument, so fileInfo, which trustData
            // reaches only through a raw pointer, must be written to native memory explicitly.
            fileInfo.write()
            trustData.write()
            // JNA reads the argument structure back after the call, which brings hWVTStateData
            // into trustData for the close call below.
            val result = winTrustLibrary.WinVerifyTrust(null, actionGuid, trustData)

            // Always release WinVerifyTrust state regardless of success/failure.
            trustData.dwStateAction = 2  // WTD_STATEACTION_CLOSE
            // The close call reuses the same data with its state handle; its return value is
            // ignored.
            trustData.write()
            winTrustLibrary.WinVerifyTrust(null, actionGuid, trustData)

            // toUInt prints a negative code as unsigned hex, so -1 logs as 0xffffffff rather than
            // with a minus sign.
            log("WinVerifyTrust returned 0x${result.toUInt().toString(16)}")

            // Only 0 counts as valid. Both chain-trust codes still look up the signer, and any
            // other nonzero code becomes invalid without a PowerShell run.
            when (result) {
                0 -> describeSigner(executablePath, "valid")
                untrustedRootCode, untrustedChainCode -> describeSigner(executablePath, "signed_untrusted_root")
                noSignatureCode -> CodeSignatureInfo("unsigned")
                else -> CodeSignatureInfo("invalid")
            }
        } catch (e: Exception) {
            log("Code signature check failed entirely (treating as unknown, not blocking checkin): ${e.message}")
            CodeSignatureInfo("unknown")
        }
    }

    /**
     * Adds the signer's SHA-256 thumbprint and common name, as reported by
     * PowerShell's `Get-AuthenticodeSignature`, to a result with [fallbackStatus].
     * A PowerShell status of `HashMismatch` or `NotSigned` yields `"invalid"`;
     * failing to read the signer details keeps [fallbackStatus].
     */
    private fun describeSigner(executablePath: String, fallbackStatus: String): CodeSignatureInfo {
        // runCatching absorbs any failure of the PowerShell query and logs it, leaving details
        // null.
        val details = runCatching { querySignerDetails(executablePath) }
            .onFailure { log("Could not read signer details: ${it.message}") }
            .getOrNull()
        // String?.equals on a null receiver returns false against a non-null string, so missing
        // details never force invalid, while a PowerShell mismatch overrides even a valid
        // WinVerifyTrust result.
        if (details?.psStatus.equals("HashMismatch", ignoreCase = true) ||
            details?.psStatus.equals("NotSigned", ignoreCase = true)
        ) {
            return CodeSignatureInfo("invalid")
        }
        return CodeSignatureInfo(
            status = fallbackStatus,
            signerThumbprintSha256 = details?.thumbprintSha256,
            signerCommonName = details?.commonName,
        )
    }

    private class SignerDetails(
        val thumbprintSha256: String?,
        val commonName: String?,
        val psStatus: String,
    )

    /**
     * The path sits inside a single-quoted PowerShell literal, where a quote is escaped by
     * doubling it; for example, C:\it's.exe becomes C:\it''s.exe.
     */
    private fun querySignerDetails(executablePath: String): SignerDetails? {
        // PowerShell also treats typographic single quotes as quote characters.
        val escapedPath = executablePath.replace("'", "''")
            .replace("\u2018", "\u2018\u2018")
            .replace("\u2019", "\u2019\u2019")
            .replace("\u201A", "\u201A\u201A")
            .replace("\u201B", "\u201B\u201B")
        // Computes SHA-256 of the certificate's raw data rather than relying on
        // `SignerCertificate.Thumbprint`, which is SHA-1.
        val command = "\$s = Get-AuthenticodeSignature -LiteralPath '$escapedPath'; " +
            "\$c = \$s.SignerCertificate; " +
            "\$t = ''; \$n = ''; " +
            "if (\$c) { " +
            "\$t = ([System.Security.Cryptography.SHA256]::Create().ComputeHash(\$c.RawData) | ForEach-Object { \$_.ToString('x2') }) -join ''; " +
            "\$n = \$c.GetNameInfo('SimpleName', \$false) " +
            "}; " +
            "Write-Output ('SIGCHK|' + \$t + '|' + \$n + '|' + \$s.Status)"
        /**
         * Stderr is merged into stdout so that only one stream has to be read.
         */
        val process = ProcessBuilder(
            "powershell.exe",
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-Command", command,
        ).redirectErrorStream(true).start()

        /**
         * After 20 seconds the process is killed and null is returned, so describeSigner keeps its
         * fallback status.
         */
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }

        /**
         * Looking for the marker prefix skips any other output, including merged error text; if no
         * line has it, the result is null.
         */
        val resultLine = process.inputStream.bufferedReader().readLines()
            .firstOrNull { it.startsWith("SIGCHK|") }
            ?: return null

        /**
         * For example, "SIGCHK|ab12|Example Signer|Valid" splits into four parts: thumbprint ab12,
         * name Example Signer, status Valid. An unsigned file gives "SIGCHK|||NotSigned", so both
         * blank fields become null.
         */
        val parts = resultLine.split('|')
        if (parts.size < 4) return null
        return SignerDetails(
            thumbprintSha256 = parts[1].takeIf { it.isNotBlank() },
            commonName = parts[2].takeIf { it.isNotBlank() },
            psStatus = parts[3],
        )
    }

    fun checkOwnExecutable(): CodeSignatureInfo {
        // command() can be empty for the current process, and runCatching also turns any thrown
        // exception into null.
        val path = runCatching {
            ProcessHandle.current().info().command().orElse(null)
        }.getOrNull()

        if (path == null) {
            log("Could not determine own executable path")
            return CodeSignatureInfo("unknown")
        }
        return checkSignature(path)
    }

    private fun loadWinTrust(): WinTrustLibrary =
        Native.load("wintrust", WinTrustLibrary::class.java, W32APIOptions.DEFAULT_OPTIONS)

    private fun log(message: String) {
        println("[WindowsCodeSignatureChecker] $message")
    }

    /**
     * Structure parameters are passed as pointers to their native memory, matching the pointer
     * arguments WinVerifyTrust takes.
     */
    private interface WinTrustLibrary : StdCallLibrary {
        fun WinVerifyTrust(hwnd: Pointer?, guid: Guid, trustData: WinTrustData): Int
    }

    /**
     * FieldOrder fixes the native layout, so it must follow the field order of the native
     * WINTRUST_FILE_INFO.
     */
    @Structure.FieldOrder("cbStruct", "pcwszFilePath", "hFile", "pgKnownSubject")
    class WinTrustFileInfo : Structure() {
        /**
         * Set from the structure's computed native size, which the API requires in this field.
         */
        @JvmField var cbStruct: Int = size()
        @JvmField var pcwszFilePath: WString? = null
        @JvmField var hFile: Pointer? = null
        @JvmField var pgKnownSubject: Pointer? = null
    }

    @Structure.FieldOrder(
        "cbStruct", "pPolicyCallbackData", "pSIPClientData", "dwUIChoice",
        "fdwRevocationChecks", "dwUnionChoice", "pFile", "dwStateAction",
        "hWVTStateData", "pwszURLReference", "dwProvFlags", "dwUIContext",
        "pSignatureSettings",
    )
    class WinTrustData : Structure() {
        @JvmField var cbStruct: Int = size()
        @JvmField var pPolicyCallbackData: Pointer? = null
        @JvmField var pSIPClientData: Pointer? = null
        @JvmField var dwUIChoice: Int = 2  // WTD_UI_NONE
        @JvmField var fdwRevocationChecks: Int = 0  // WTD_REVOKE_NONE
        @JvmField var dwUnionChoice: Int = 1  // WTD_CHOICE_FILE
        @JvmField var pFile: Pointer? = null
        @JvmField var dwStateAction: Int = 1  // WTD_STATEACTION_VERIFY
        /**
         * The verify call fills this handle and the close call consumes it.
         */
        @JvmField var hWVTStateData: Pointer? = null
        @JvmField var pwszURLReference: Pointer? = null
        @JvmField var dwProvFlags: Int = 0x00000100
        @JvmField var dwUIContext: Int = 0
        @JvmField var pSignatureSettings: Pointer? = null
    }

    @Structure.FieldOrder("Data1", "Data2", "Data3", "Data4")
    class Guid : Structure() {
        @JvmField var Data1: Int = 0
        @JvmField var Data2: Short = 0
        @JvmField var Data3: Short = 0
        @JvmField var Data4: ByteArray = ByteArray(8)

        companion object {
            /** Parses a `{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}` GUID string. */
            fun parse(formatted: String): Guid {
                val clean = formatted.trim('{', '}')
                val parts = clean.split("-")
                val guid = Guid()
                // Parsing through Long avoids overflow for values above 7FFFFFFF: "FFFFFFFF" gives
                // 4294967295, and toInt wraps it to -1. Data2 and Data3 wrap the same way through
                // toShort.
                guid.Data1 = parts[0].toLong(16).toInt()
                guid.Data2 = parts[1].toInt(16).toShort()
                guid.Data3 = parts[2].toInt(16).toShort()
                // The last two groups together make 16 hex characters, which become 8 bytes; for
                // example, "1122" and "334455667788" give 11 22 33 44 55 66 77 88.
                val dataBlob = (parts[3] + parts[4])
                for (i in 0 until 8) {
                    guid.Data4[i] = dataBlob.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                }
                return guid
            }
        }
    }

    /**
     * A const is inlined where it is used, so declaring it after checkSignature has no effect on
     * initialization order.
     */
    private const val WINTRUST_ACTION_GENERIC_VERIFY_V2 = "{00AAC56B-CD44-11d0-8CC2-00C04FC295EE}"
}
