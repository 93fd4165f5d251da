/*
 * Checks that, on Linux, the screen-capture guard and the display, form-factor, permission, bundle
 * and code-signature checks started with the program each give their neutral or unknown result. It
 * also tests two small helpers: decimal formatting to two places, and the parsing of a GUID string
 * into its fields.
 */
package analytics

import app.crypto.WindowsCodeSignatureChecker
import app.diagnostics.AppBundleDiagnostics
import app.diagnostics.DeviceFormFactorBridge
import app.diagnostics.DisplayMonitorBridge
import app.diagnostics.MacCodeSignatureChecker
import app.permissions.PermissionStatus
import app.platform.DisplayFormat
import app.platform.areAllGranted
import com.selvario.models.CodeSignatureInfo
import com.selvario.models.FormFactorInfo
import dorrotec.ScreenCaptureGuard
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The screen guard and the platform diagnostics, started as main starts them, on this Linux machine. */
class PlatformGuardsTest {

    @Test
    fun guardsAndDiagnosticsTakeTheirLinuxBranch() {
        // Touching koin starts the program once. The pause gives the guards started with it time
        // to publish their first values.
        TestApp.koin
        Thread.sleep(300)
        assertNull(ScreenCaptureGuard.recordingApp.value)
        assertFalse(DisplayMonitorBridge.externalDisplay.value)
        assertFalse(DisplayMonitorBridge.hasDisplayChanged())
        assertEquals(0, DisplayMonitorBridge.getActiveDisplayCount())
        assertEquals(FormFactorInfo(false, emptyList(), "unknown"), DeviceFormFactorBridge.getFormFactorInfo())
        assertEquals(PermissionStatus.NOT_DETERMINED, DeviceFormFactorBridge.cameraAuthStatus())
        assertFalse(runBlocking { areAllGranted(listOf("camera")) })
        assertEquals("bundle_path_not_resolved", AppBundleDiagnostics.inspectBundle()["error"])
        assertEquals(CodeSignatureInfo("unknown"), MacCodeSignatureChecker.checkCodeSignature())
    }

    @Test
    fun decimalsAreShownToTwoPlaces() {
        // 4.2 becomes 4.20, so trailing zeros are kept, and negatives keep their sign.
        assertEquals("1.15", DisplayFormat.formatDouble(1.15))
        assertEquals("4.20", DisplayFormat.formatDouble(4.2))
        assertEquals("-1.25", DisplayFormat.formatDouble(-1.25))
    }

    @Test
    fun theWinTrustActionGuidIsParsedIntoItsFields() {
        // Data1 takes the first eight hex digits, and Data2 and Data3 the next two groups as
        // shorts, so 0xCD44 wraps to a negative Short. Data4 takes the last sixteen digits as
        // eight bytes: 8C C2, then 00 C0 4F C2 95 EE.
        val guid = WindowsCodeSignatureChecker.Guid.parse("{00AAC56B-CD44-11d0-8CC2-00C04FC295EE}")
        assertEquals(0x00AAC56B, guid.Data1)
        assertEquals(0xCD44.toShort(), guid.Data2)
        assertEquals(0x11d0.toShort(), guid.Data3)
        assertEquals(listOf(0x8C, 0xC2, 0x00, 0xC0, 0x4F, 0xC2, 0x95, 0xEE).map { it.toByte() }, guid.Data4.toList())
    }
}
