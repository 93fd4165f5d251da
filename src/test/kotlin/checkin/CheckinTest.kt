package checkin

import TestApp
import app.checkin.CheckinManager
import app.integrity.IntegrityStore
import app.result.ApiResult
import app.service.AppServices
import app.status.AppFlowState
import app.status.StatusRepository
import app.status.StatusViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import app.storage2.KeyValueStore
import com.selvario.models.CheckinState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StudentRecord
import stubs.checkin

/** Device check-in against the stand-in, the start-up routing that follows it, and DPoP. */
class CheckinTest {
    private val koin = TestApp.koin
    private val server = TestApp.server.ctx
    private val store = koin.get<KeyValueStore>()

    /** As when the 5-minute cooldown has run out: the next check-in goes to the server. */
    private fun cooldownOver() = koin.get<IntegrityStore>().saveLastCheckinTime(0)

    private fun signedIn(): String {
        server.students["checkin-student"] = StudentRecord("checkin-student", "9811111111", "pw", "Asha Rai", "asha@example.com")
        return server.issueToken("checkin-student")
    }

    /** Starts the app's status screen logic with this stored token and returns where it routes. */
    private fun route(token: String?): AppFlowState? = runBlocking {
        // The token is saved before the view model is fetched, and it is removed again in finally
        // so later tests start signed out.
        store.save("token", token)
        val status = koin.get<StatusViewModel>()
        try {
            status.fetchStatus()
            withTimeout(60_000) { status.state.first { it.destination != null } }.destination
        } finally {
            // Cancelling the scope stops this view model's work before the next route call builds
            // another one.
            status.viewModelScope.cancel()
            store.save("token", null)
        }
    }

    @Test
    fun checkinReachesVerified() = runBlocking {
        cooldownOver()
        assertEquals(CheckinState.Verified, AppServices.checkIn())
        assertEquals(CheckinState.Verified, koin.get<CheckinManager>().state.value)
        // the stand-in accepted this device's key-custody attestation
        assertTrue("linux" in server.checkin.devices.values)
    }

    @Test
    fun routesToAuthFlowWithoutToken() {
        assertEquals(AppFlowState.AuthFlow, route(null))
    }

    @Test
    fun routesToHomeFlowWithAcceptedToken() {
        assertEquals(AppFlowState.HomeFlow, route(signedIn()))
        assertEquals("Asha Rai", store.get("name"))
    }

    @Test
    fun refusedCheckinRoutesToSecurityViolation() {
        runBlocking { AppServices.checkIn() }
        server.checkin.revokedKeys += server.checkin.devices.keys
        try {
            cooldownOver()
            assertEquals(AppFlowState.SecurityViolation, route(null))
            assertEquals(CheckinState.Failed, koin.get<CheckinManager>().state.value)
        } finally {
            // The revoked keys are cleared so other tests can check in again.
            server.checkin.revokedKeys.clear()
        }
    }

    @Test
    fun requiredPermissionsNotGrantedRoutesToPermissionRequired() {
        server.checkin.permissionsRequired += "camera"
        try {
            cooldownOver()
            // no camera permission can be granted on this machine
            assertEquals(AppFlowState.PermissionRequired(listOf("camera")), route(null))
        } finally {
            // After the requirement is removed, the cooldown is reset and a fresh check-in runs,
            // so later tests start from a verified device.
            server.checkin.permissionsRequired.clear()
            cooldownOver()
            runBlocking { AppServices.checkIn() }
        }
    }

    @Test
    fun cooldownStopsSecondCheckin() = runBlocking {
        cooldownOver()
        assertEquals(CheckinState.Verified, AppServices.checkIn())
        // Counts the nonces after one check-in. A second check-in and a resume submit within the
        // cooldown must not ask for another nonce. The count is taken again after a 1.5 s wait for
        // any background submit.
        val issued = server.checkin.nonces.size
        assertEquals(CheckinState.Verified, AppServices.checkIn())
        koin.get<CheckinManager>().submit(null, "resume", false)
        delay(1_500)
        assertEquals(issued, server.checkin.nonces.size)
    }

    @Test
    fun authClientSendsDpopProof() = runBlocking {
        AppServices.checkIn()
        store.save("token", signedIn())
        try {
            assertTrue(koin.get<StatusRepository>().fetchStatus() is ApiResult.SuccessResult)
        } finally {
            store.save("token", null)
        }
        val proof = server.checkin.dpopProofs.last()
        assertEquals("GET", proof.method)
        assertTrue(proof.uri.endsWith("/v1/student/status"))
        assertTrue(proof.boundToToken)
    }
}
