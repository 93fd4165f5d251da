/*
 * Runs a device check-in against a server and publishes its progress, warnings and monitoring
 * policy as state flows. Each attempt passes through verify(): fetch a nonce, produce an
 * attestation, build a platform-specific request, send it, then end in onVerified() or fail().
 * State lives both in memory and in the IntegrityStore, so start() can resume a Pending or Failed
 * check-in on the next launch. Automatic retries run as a single job, 30 seconds apart, and
 * shouldVerify() applies a five-minute cooldown that is skipped when the app version changes.
 */
package app.checkin

import app.dpop.createAttestationProvider
import app.dpop.createNullTokenSource
import app.dpop.Diagnostics
import app.integrity.IntegrityStore
import app.network2.ApiClient
import app.platform.currentPlatform
import app.result.ApiResult
import app.storage.Clock
import app.storage2.KeyValueStore
import com.selvario.models.CheckinRequest
import com.selvario.models.CheckinState
import com.selvario.models.MonitoringPolicy
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CheckinManager(
    private val api: ApiClient,
    private val prefs: IntegrityStore,
    private val nonceStore: KeyValueStore,
    private val appVersion: String,
    private val appId: String
) {
    /**
     * SupervisorJob keeps one failed child coroutine, such as a retry loop, from cancelling the
     * other work launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards only the short state transitions in submit, verify and onVerified; network and
     * attestation work runs outside the lock, because Mutex is not reentrant and verify() locks
     * again right after submit() unlocks.
     */
    private val mutex = Mutex()
    private val attestationProvider = createAttestationProvider()

    private var started = false
    private var job: Job? = null
    /**
     * Shared by fail() and retryLoop(): the loop increments it before each attempt, and fail()
     * checks it to decide whether to start another loop.
     */
    private var retryCount = 0

    private val mutableState = MutableStateFlow<CheckinState>(CheckinState.Idle)
    /** StateFlow of current check-in state */
    val state: StateFlow<CheckinState> = mutableState.asStateFlow()

    private val mutableWarnings = MutableStateFlow<List<String>>(emptyList())
    /** StateFlow of integrity warnings from the last verified response */
    val warnings: StateFlow<List<String>> = mutableWarnings.asStateFlow()

    private val mutablePolicy = MutableStateFlow<MonitoringPolicy?>(null)
    /** StateFlow of the server-provided monitoring policy */
    val policy: StateFlow<MonitoringPolicy?> = mutablePolicy.asStateFlow()

    /** Error message from the last failed check-in */
    var lastError: String? = null
        private set

    /**
     * Initializes background check-in scheduling and pending state recovery.
     * Subsequent calls are no-ops (idempotent).
     */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            val s = prefs.state
            // The in-memory flow always starts as Idle, so a persisted Pending or Failed state is
            // copied into it before retrying; otherwise shouldVerify() would treat the manager as
            // fresh.
            if (s == CheckinState.Failed || s == CheckinState.Pending) {
                mutableState.value = s
                scheduleRetry()
            }
        }
    }

    /** Cancels any pending retry coroutine. */
    fun cancelJob() {
        job?.cancel()
        job = null
    }

    /** Schedules a retry if the current state is Failed or Pending. */
    fun checkAndRetry() {
        scope.launch {
            val s = prefs.state
            if (s == CheckinState.Pending || s == CheckinState.Failed) {
                // Starts a loop only when none is running, so repeated calls, for example on each
                // resume, do not stack retry timers.
                if (job?.isActive != true) scheduleRetry()
            } else if (s == CheckinState.Verified && shouldVerify()) {
                // A stale Verified state triggers a non-forced check-in, which submit() still
                // filters through the InProgress guard and the cooldown.
                submit(prefs.userId, "scheduled", false)
            }
        }
    }

    /** Cancels the coroutine scope. Call on app teardown. */
    fun dispose() {
        scope.cancel()
    }

    /**
     * Submits a non-blocking check-in request.
     *
     * Sets state to Pending, then fetches a nonce, attestation, and submits
     * the payload to the server on a background coroutine.
     *
     * @param userId Optional user identifier
     * @param reason Why the check-in is being triggered
     * @param force Ignore the 5-minute cooldown
     */
    fun submit(userId: String? = null, reason: String = "install", force: Boolean = false) {
        scope.launch {
            mutex.lock(null)
            try {
                run save@{
                    // Returning from launch inside try still runs the finally block, so the mutex
                    // is released when an attempt is already running or the cooldown applies.
                    if (mutableState.value == CheckinState.InProgress) return@launch
                    if (!force && !shouldVerify()) return@launch
                    mutableState.value = CheckinState.Pending
                    prefs.saveState(CheckinState.Pending)
                    prefs.saveReason(reason)
                    if (userId != null) prefs.saveUserId(userId)
                }
            } finally {
                mutex.unlock(null)
            }
            // Called with retry set to true, so a failure here can schedule automatic retries;
            // awaitVerification passes false instead.
            verify(userId, reason, true)
        }
    }

    /**
     * Suspends until a verification completes or timeout is reached.
     *
     * Unlike [submit], this suspends the calling coroutine until the check-in
     * finishes or the timeout expires.
     *
     * @param userId Optional user identifier
     * @param reason Why the check-in is being triggered
     * @return Final [CheckinState] after verification completes or times out
     */
    suspend fun awaitVerification(userId: String?, reason: String): CheckinState {
        // Skips the network when a Verified check-in is still inside the cooldown and the app
        // version is unchanged.
        if (!shouldVerify() && mutableState.value == CheckinState.Verified) return CheckinState.Verified
        verify(userId, reason, false)
        // verify() is awaited inline and always sets Verified or Failed before returning normally,
        // so first() usually matches at once; on a 30-second timeout the method returns Failed
        // without changing the state flow.
        return withTimeoutOrNull(30_000L) { state.first { it == CheckinState.Verified || it == CheckinState.Failed } } ?: CheckinState.Failed
    }

    private suspend fun verify(userId: String?, reason: String, retry: Boolean) {
        mutex.lock(null)
        try {
            mutableState.value = CheckinState.InProgress
        } finally {
            mutex.unlock(null)
        }

        val nonceResult = api.fetchNonce()
        // Only a SuccessResult is carried forward; any other result fails with no error message.
        if (nonceResult !is ApiResult.SuccessResult) {
            fail(userId, reason, false, null, retry)
            return
        }
        val nonceData = nonceResult.data?.data
        val serverKey = nonceData?.serverEcdhPublicKey ?: ""
        val nonce = nonceData?.nonce

        if (nonce == null) {
            fail(userId, reason, false, null, retry)
            return
        }

        // The nonce is stored before attestation so it is available however the attempt ends.
        nonceStore.save("dpop_nonce", nonce)

        var attestationJson: String
        try {
            attestationJson = attestationProvider.attest(nonce)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only Android and iOS survive an attestation exception: the error is wrapped as
            // diagnostic JSON and sent in place of the attestation, so the server still learns
            // why. Other platforms fail at once with security_failure.
            val platformName = currentPlatform().name.lowercase()
            if (platformName != "android" && platformName != "ios") {
                fail(userId, reason, false, "security_failure", retry)
                return
            }
            attestationJson = Diagnostics.attestationJson(Diagnostics.describeThrowable(e))
        }

        val platformName = currentPlatform().name.lowercase()
        val checkinRequest = try {
            buildRequest(
                platformName, nonce, serverKey, reason, appVersion, userId, attestationJson
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The desktop branches attest a second time; a failure there fails like the first.
            fail(userId, reason, false, "security_failure", retry)
            return
        }

        val checkinResult = api.checkin(
            request = checkinRequest,
            nonce = nonce,
            serverKey = serverKey
        )
        if (checkinResult !is ApiResult.SuccessResult) {
            val errorMsg = (checkinResult as? ApiResult.ErrorResult)?.errorMessage
            // Message matching is case-insensitive. For example, a 429 error with "Too many
            // requests" counts as rate-limited, so fail() waits 120 seconds before it can schedule
            // a retry.
            val isRateLimited = errorMsg?.contains("slow down", ignoreCase = true) == true ||
                    errorMsg?.contains("Too many", ignoreCase = true) == true
            val httpCode = (checkinResult as? ApiResult.ErrorResult)?.statusCode
            // A 4xx status that is not rate-limited gets a fixed error text. For example, 404 maps
            // to it, while 429 with "slow down" keeps the server's message.
            val isClientError = httpCode != null && httpCode in 400..499 && !isRateLimited
            val e = if (isClientError) "Failed ff" else errorMsg
            fail(userId, reason, isRateLimited, e, retry)
            return
        }
        val body = checkinResult.data?.data
        // A successful HTTP response still fails when the body is missing or its verified flag is
        // false.
        if (body == null || !body.verified) {
            fail(userId, reason, false, null, retry)
            return
        }

        // Warnings and policy are replaced only on verified success, so they keep their previous
        // values across failed attempts.
        mutableWarnings.value = body.permissionsRequired ?: emptyList()
        mutablePolicy.value = body.monitoringPolicy
        val secLevel = body.secLevel ?: "unknown"
        onVerified(secLevel)
    }

    private suspend fun buildRequest(
        platform: String, nonce: String, serverKey: String,
        reason: String, appVersion: String, userId: String?, attestationJson: String
    ): CheckinRequest {
        // Any key-id failure degrades to a null ecdhPublicKey for Android, iOS and other
        // platforms; the desktop branches call getKeyId() again without this guard.
        val attestKeyId = try { attestationProvider.getKeyId() } catch (_: Exception) { null }
        when (platform) {
            "android" -> {
                // A JSON-object attestation here is the diagnostic payload built in verify(): its
                // type goes to attestType, defaulting to "error", and its code to clientError as
                // "attest:<code>". Any other attestation string is sent as certChain.
                val isErrorJson = Diagnostics.isJsonObject(attestationJson)
                var playIntegrityError: String? = null
                val integrityToken: String? = try {
                    // An integrity-token failure does not fail the check-in; its description goes
                    // to clientError, but only when the attestation itself was not an error.
                    createNullTokenSource().createToken(nonce)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    println("[Checkin] Play Integrity token failed (non-fatal): ${e.message}")
                    playIntegrityError = "playIntegrity:${Diagnostics.describeThrowable(e)}"
                    null
                }
                return CheckinRequest(
                    platform = platform, userId = userId, nonce = nonce,
                    reason = reason, appVersion = appVersion,
                    certChain = if (isErrorJson) null else attestationJson,
                    attestationObject = null, keyId = null,
                    attestType = if (isErrorJson) extractJsonField(attestationJson, "type") ?: "error" else null,
                    clientError = if (isErrorJson) {
                        "attest:${extractJsonField(attestationJson, "code") ?: "unknown"}"
                    } else playIntegrityError,
                    ecdhPublicKey = attestKeyId,
                    integrityToken = integrityToken
                )
            }
            "ios" -> {
                // A type of "attestation" marks a real attestation. Any other type, including the
                // "unknown" default, is reported as attestType with the payload's code as
                // clientError.
                val type = extractJsonField(attestationJson, "type") ?: "unknown"
                return CheckinRequest(
                    platform = platform, userId = userId, nonce = nonce,
                    reason = reason, appVersion = appVersion, certChain = null,
                    attestationObject = extractJsonField(attestationJson, "attestationObject"),
                    keyId = extractJsonField(attestationJson, "keyId"),
                    attestType = if (type != "attestation") type else null,
                    clientError = if (type != "attestation") {
                        extractJsonField(attestationJson, "code")
                    } else null,
                    ecdhPublicKey = attestKeyId,
                    integrityToken = null
                )
            }
            "mac" -> {
                // Desktop platforms fetch a second assertion with the same nonce; an exception
                // here is not caught in this method, but in verify().
                val assertion = attestationProvider.attest(nonce)
                val ecdhPub = attestationProvider.getKeyId()
                val deviceDetails = getDeviceInfo()
                val fullDeviceInfo = getFullDeviceInfo()
                val codeSignature = getCodeSignature()
                return CheckinRequest(
                    platform = "mac", userId = userId, nonce = nonce,
                    reason = reason, appVersion = appVersion, certChain = null,
                    attestationObject = null, keyId = null, attestType = null,
                    ecdhPublicKey = ecdhPub, integrityToken = null,
                    desktopAttestation = assertion, deviceInfo = deviceDetails,
                    nucleus = fullDeviceInfo, codeSignature = codeSignature
                )
            }
            "windows" -> {
                // Like the mac branch, this attests a second time with the same nonce, and any
                // exception propagates to verify().
                val assertion = attestationProvider.attest(nonce)
                val ecdhPub = attestationProvider.getKeyId()
                val deviceDetails = getDeviceInfo()
                val fullDeviceInfo = getFullDeviceInfo()
                val codeSignature = getCodeSignature()
                return CheckinRequest(
                    platform = "windows", userId = userId, nonce = nonce,
                    reason = reason, appVersion = appVersion, certChain = null,
                    attestationObject = null, keyId = null, attestType = null,
                    ecdhPublicKey = ecdhPub, integrityToken = null,
                    desktopAttestation = assertion, deviceInfo = deviceDetails,
                    nucleus = fullDeviceInfo, codeSignature = codeSignature
                )
            }
            else -> {
                // Unrecognised platforms send the raw attestation string as certChain and leave
                // every other attestation field at its default.
                return CheckinRequest(
                    platform = platform, userId = userId, nonce = nonce,
                    reason = reason, appVersion = appVersion, certChain = attestationJson,
                    attestationObject = null, keyId = null, ecdhPublicKey = attestKeyId
                )
            }
        }
    }

    private fun extractJsonField(json: String, field: String): String? {
        // Matches only string-valued fields without escaped quotes and returns the first match.
        // For example, {"type":"error","code":"E1"} with field "code" gives "E1", while a numeric
        // or null value gives null.
        val pattern = "\"$field\"\\s*:\\s*\"([^\"]*?)\""
        return Regex(pattern).find(json)?.groupValues?.getOrNull(1)
    }

    private suspend fun onVerified(secLevel: String) {
        // Success clears any pending retry job and resets the counter, so the next failure starts
        // a fresh retry round.
        job?.cancel()
        job = null
        retryCount = 0
        mutex.lock(null)
        try { mutableState.value = CheckinState.Verified } finally { mutex.unlock(null) }
        prefs.saveState(CheckinState.Verified)
        // The time saved here is the reference point for the five-minute cooldown in
        // shouldVerify().
        prefs.saveLastCheckinTime(Clock.currentTimeMillis())
        // Stores appVersion as the version, so shouldVerify() forces a new check-in when the
        // app version changes.
        prefs.saveLastCheckinVersion(appVersion)
        prefs.saveSecLevel(secLevel)
    }

    private suspend fun fail(
        userId: String?, reason: String, isRateLimit: Boolean, error: String?, retry: Boolean
    ) {
        // Failed is published and persisted before the rate-limit delay, so observers and a later
        // start() see the failure right away.
        mutableState.value = CheckinState.Failed
        lastError = error
        prefs.saveState(CheckinState.Failed)
        if (isRateLimit) delay(120_000L)
        // At most two automatic retries; retryLoop resets the counter once its round ends, so a
        // later failure can start a fresh round of retries.
        if (retry && retryCount < 2) scheduleRetry()
    }

    private fun scheduleRetry() {
        job?.cancel()
        // Cancelling first keeps at most one retry loop stored in job.
        job = scope.launch { retryLoop() }
    }

    private suspend fun retryLoop() {
        while (retryCount < 2) {
            // Each attempt is preceded by a 30-second wait. For example, a failure at t schedules
            // attempts near t+30s and t+60s, with verify() time and any rate-limit delay added
            // between them.
            delay(30_000L)
            retryCount++
            val userId = prefs.userId
            // Retries reuse the persisted user id and reason, so they still work after a restart
            // when start() resumes them.
            val reason = prefs.reason ?: "scheduled"
            verify(userId, reason, true)
            if (mutableState.value == CheckinState.Verified) return
        }
        // Reached only after both attempts have run without reaching Verified; resetting lets a
        // later failure start another round.
        retryCount = 0
    }

    private fun shouldVerify(): Boolean {
        // The initial Idle state always verifies, regardless of the stored time or version.
        if (mutableState.value == CheckinState.Idle) return true
        val lastTime = prefs.lastCheckinTime
        val lastVersion = prefs.lastCheckinVersion
        // Idle always verifies. Otherwise, with the last check-in at t and the same app version,
        // t+4min gives false and t+6min gives true; a stored time of 0 always gives true.
        return lastTime == 0L || lastVersion != appVersion ||
                (Clock.currentTimeMillis() - lastTime) > 5 * 60 * 1000L
    }
}
