package account

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import app.analytics.facade.AnalyticsFacade
import app.auth.password.CreatePasswordViewModel
import app.auth.register.RegisterViewModel
import app.lifecycle.AppLifecycle
import app.login.LoginViewModel
import app.nav.NavAction
import app.nav.NavRoute
import app.network3.StudentApiClient
import app.signup.SignUpFormStore
import app.signup.SignUpViewModel
import app.storage2.KeyValueStore
import com.selvario.models.AnalyticsEvent
import com.selvario.models.ErrorData
import com.selvario.models.LoginMethod
import forgotpassword.ForgotPasswordViewModel
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.filesDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import policies.PoliciesViewModel
import stubs.eventBatches
import stubs.otpFor
import app.profile.ProfileViewModel
import app.profile2.EditProfileViewModel

/**
 * The account jobs from the view models that the program's Koin graph builds, against the stand-in:
 * sign-in, sign-up with its OTP, password reset, profile, edit profile and policies.
 */
class AccountTest {
    private val koin = TestApp.koin
    private val ctx = TestApp.server.ctx
    /**
     * This is the same store the view models write to, so the token, name and phone they save can
     * be read back here.
     */
    private val prefs = koin.get<KeyValueStore>()

    /**
     * Returns the first emission of the flow. It fails with a timeout after ten seconds instead of
     * hanging the run when nothing is emitted.
     */
    private fun <T> next(flow: Flow<T>): T = runBlocking { withTimeout(10_000) { flow.first() } }

    /**
     * Polls every 20 ms until the condition holds and throws IllegalStateException with the label
     * once ten seconds pass. It is used where a result shows only in state, not as an event.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Builds a ten-digit number starting with 97 from the clock: 123456789012345 ns % 100000000 is
     * 89012345, giving 9789012345. padStart keeps the number ten digits long when the remainder is
     * short.
     */
    private fun newPhone() = "97" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    /**
     * Wraps the pairs in a SavedStateHandle that is passed as the view model's route arguments.
     */
    private fun handle(vararg args: Pair<String, Any?>) = parametersOf(SavedStateHandle(mapOf(*args)))

    /**
     * Each call gets a LoginViewModel from Koin and submits at once, so the caller only has to
     * observe its events or state.
     */
    private fun login(phone: String, password: String): LoginViewModel =
        koin.get<LoginViewModel>().apply { setPhone(phone); setPassword(password); submitLogin() }

    /**
     * A successful login navigates up; any other first event fails the assertion.
     */
    private fun signIn(phone: String, password: String) = assertEquals(NavAction.NavigateUp, next(login(phone, password).events))

    /** Sends the OTP for this phone through CreatePassword and returns the code the stand-in made. */
    private fun sendOtp(args: org.koin.core.parameter.ParametersHolder, phone: String, password: String): String {
        val create = koin.get<CreatePasswordViewModel> { args }
        create.updatePassword(password)
        assertTrue(create.uiState.value.isContinueEnabled)
        create.sendOtp()
        assertEquals(NavAction.NavigateUp, next(create.otpEvents))
        return ctx.otpFor(phone)!!
    }

    /**
     * Fills in the OTP and submits at once. The args decide the path: they register, or, with
     * isFromForgotPassword, they reset the password, as the tests below show.
     */
    private fun verify(otp: String, vararg args: Pair<String, Any?>): RegisterViewModel =
        koin.get<RegisterViewModel> { handle(*args) }.apply { updateFormState(otp, true); submitRegistration() }

    @Test
    fun signInSavesTheSessionWhichTheAuthClientThenCarries() {
        val vm = login("9800000001", "Secret@123")
        assertEquals(NavAction.NavigateUp, next(vm.events))
        val token = prefs.get("token")!!
        assertEquals("9800000001", ctx.students[ctx.tokens[token]]!!.phone)
        assertEquals("Sita Sharma", prefs.get("name"))
        assertEquals("9800000001", prefs.get("phone_number"))
        await("the login info") { vm.showGovExamLinksFlow.value }

        // The client is called with no token passed, yet it returns this student's profile, so it
        // takes the saved session itself.
        val profile = runBlocking { koin.get<StudentApiClient>().fetchProfile() }
        assertEquals("Sita Sharma", profile.data?.data?.user?.fullName)
    }

    @Test
    fun signUpSendsTheOtpAndRegistersWithIt() {
        val phone = newPhone()
        val signUp = koin.get<SignUpViewModel>()
        signUp.setName("Gita Rai"); signUp.setEmail("gita@example.com"); signUp.setPhone(phone)
        signUp.submit()
        assertEquals(NavAction.NavigateUp, next(signUp.events))
        // submit leaves the phone in the shared SignUpFormStore.
        assertEquals(phone, SignUpFormStore.phoneNumber)

        // Here CreatePassword is given no route arguments at all.
        val first = sendOtp(parametersOf(), phone, "Gita@2024")
        val register = koin.get<RegisterViewModel> {
            handle("fullName" to "Gita Rai", "email" to "gita@example.com", "phone" to phone, "password" to "Gita@2024")
        }
        register.resendOtp()
        await("the resend") { ctx.otpFor(phone) != first && !register.uiState.value.isContinueLoading }
        assertNotNull(register.remainingMillis)
        register.updateFormState(ctx.otpFor(phone)!!, true)
        register.submitRegistration()
        assertEquals(NavAction.NavigateUp, next(register.events))

        // Registration saves a session as login does. The final sign-in proves that the password
        // given to CreatePassword was stored.
        assertEquals("Gita Rai", prefs.get("name"))
        assertEquals(phone, ctx.students[ctx.tokens[prefs.get("token")]]!!.phone)
        signIn(phone, "Gita@2024")
    }

    @Test
    fun signUpAndRegistrationSendNoNameEmailOrPhoneToAnalytics() {
        val phone = newPhone()
        // The same name and email go to both the OTP step and the registration, so every step
        // whose analytics are checked below has them.
        val form = arrayOf("fullName" to "Tara Magar", "email" to "tara.magar@example.com")
        val signUp = koin.get<SignUpViewModel>()
        signUp.setName("Tara Magar"); signUp.setEmail("tara.magar@example.com"); signUp.setPhone(phone)
        signUp.submit()
        assertEquals(NavAction.NavigateUp, next(signUp.events))
        val otp = sendOtp(handle(*form, "phoneNumber" to phone), phone, "Tara@2024")
        assertEquals(NavAction.NavigateUp, next(verify(otp, *form, "phone" to phone, "password" to "Tara@2024").events))

        // A marker event after them; ending the app's lifecycle uploads them all to the stand-in.
        val marker = "sign-up-${System.nanoTime()}"
        AnalyticsFacade.logEvent(AnalyticsEvent.LOGIN_ATTEMPT, LoginMethod.PHONE_PASSWORD, customData = marker)
        // The 300 ms pause gives recording time to finish before the lifecycle moves down to
        // CREATED.
        Thread.sleep(300)
        AppLifecycle.lifecycle.currentState = Lifecycle.State.CREATED
        try {
            await("the upload") { ctx.eventBatches.any { batch -> batch.events.any { it.eventData == marker } } }
            await("the queue file to be dropped") { !File(FileKit.filesDir.file, "analytics_pending_events.json").exists() }
        } finally {
            // RESUMED is restored even on failure, because the lifecycle state is shared by every
            // test in the run.
            AppLifecycle.lifecycle.currentState = Lifecycle.State.RESUMED
        }
        val events = ctx.eventBatches.flatMap { it.events }
        assertTrue(listOf("REGISTER_ATTEMPT", "OTP_SENT", "REGISTER_SUCCESS").all { type -> events.any { it.eventType == type } })
        // No uploaded event may contain the phone, name or email anywhere in its data. A null
        // eventData matches none of them.
        assertEquals(emptyList(), events.filter { e -> listOf(phone, "Tara Magar", "tara.magar@example.com").any { e.eventData.orEmpty().contains(it) } })
    }

    @Test
    fun resetPasswordChecksThePhoneThenSetsTheNewPassword() {
        // Submitting the phone of a registered student gives NavigateUp on eventFlow.
        val forgot = koin.get<ForgotPasswordViewModel> { handle("phoneNumber" to "9800000002") }
        forgot.submit()
        assertEquals(NavAction.NavigateUp, next(forgot.eventFlow))

        // With isFromForgotPassword set, both the OTP and the verify take the reset path. The
        // final sign-in with the new password shows that it replaced the old one.
        val otp = sendOtp(handle("phoneNumber" to "9800000002", "isFromForgotPassword" to true), "9800000002", "Hari#2025")
        val reset = verify(otp, "phone" to "9800000002", "password" to "Hari#2025", "isFromForgotPassword" to true)
        assertEquals(NavAction.NavigateUp, next(reset.events))
        signIn("9800000002", "Hari#2025")
    }

    @Test
    fun profileShowsTheStudentAndDevicesThenDeletionRequestAndLogout() {
        // Signs in first so that the profile view model has a session to load with.
        signIn("9800000001", "Secret@123")
        val token = prefs.get("token")!!
        val vm = koin.get<ProfileViewModel> { parametersOf(SavedStateHandle()) }
        await("the profile") { vm.user.value != null }
        assertEquals("Sita Sharma", vm.user.value!!.fullName)
        assertTrue(vm.devices.value.isNotEmpty())

        vm.requestAccountDeletion("Finished my course", "Thanks")
        await("the deletion request") { vm.uiState.value.deletionRefCode != null }
        assertTrue(vm.uiState.value.deletionRefCode!!.startsWith("DEL-"))

        vm.logout()
        assertEquals(NavAction.NavigateWithData(NavRoute.ONBOARDING, null), next(vm.navigationEvents))
        assertNull(prefs.get("token"))
        assertNull(prefs.get("name"))
        assertFalse(ctx.tokens.containsKey(token))
    }

    @Test
    fun editProfileSavesTheFieldsAndUploadsTheAvatar() {
        signIn("9800000001", "Secret@123")
        val vm = koin.get<EditProfileViewModel>()
        await("the profile") { !vm.state.value.isLoading }
        // The phone is shown with the +977 prefix and a space.
        assertEquals("+977 9800000001", vm.state.value.phone)

        vm.setName("Sita Sharma"); vm.setGender("female"); vm.setCity("Pokhara"); vm.setCountry("Nepal")
        // A save navigates down, not up. The fields are then read back from a fresh profile fetch
        // rather than from the view model.
        vm.saveProfile()
        assertEquals(NavAction.NavigateDown, next(vm.events))
        val user = runBlocking { koin.get<StudentApiClient>().fetchProfile() }.data?.data?.user!!
        assertEquals(listOf("female", "Pokhara", "Nepal"), listOf(user.gender, user.city, user.country))

        // An image whose hash is negative: its link still serves it back.
        val image = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // The avatar goes in as raw bytes with null as the first argument. Success shows only as
        // the state's message. After that the URL must be saved under image_uri, and fetching it
        // must return the same bytes.
        vm.setAvatar(null, image)
        await("the avatar") { vm.state.value.successMessage == "Profile picture updated" }
        assertEquals(vm.state.value.avatarUrl, prefs.get("image_uri"))
        assertContentEquals(image, java.net.URI(vm.state.value.avatarUrl!!).toURL().readBytes())
    }

    @Test
    fun policiesLoadThePageOfTheRouteType() {
        // Route type 2 selects the terms page, whose title and server type are checked.
        val vm = koin.get<PoliciesViewModel> { handle("type" to 2) }
        await("the page") { vm.uiState.value.termsResponse != null }
        assertEquals("Terms & Conditions", vm.uiState.value.title)
        assertEquals("termandcondition", vm.uiState.value.termsResponse!!.type)
    }

    @Test
    fun aWrongPasswordShowsTheServersTitleAndMessageAndSavesNothing() {
        // Clearing the token first means any token present after the attempt could only have come
        // from this failed login.
        prefs.save("token", null)
        val vm = login("9800000001", "wrong-password")
        await("the error") { vm.stateFlow.value.errorMessage != null }
        assertEquals(ErrorData("Invalid credentials", "The phone number or password is incorrect."), vm.stateFlow.value.errorMessage)
        assertFalse(vm.stateFlow.value.isLoading)
        assertNull(prefs.get("token"))
    }

    @Test
    fun aShortPhoneNumberIsRejectedBeforeAnyRequest() {
        val invalid = ErrorData("Invalid input", "Please enter valid phone number")
        // 98000 has only five digits. Both login and forgot-password answer it with the same
        // ErrorData.
        val vm = login("98000", "Secret@123")
        await("the error") { vm.stateFlow.value.errorMessage != null }
        assertEquals(invalid, vm.stateFlow.value.errorMessage)

        val forgot = koin.get<ForgotPasswordViewModel>()
        forgot.setPhoneNumber("98000")
        forgot.submit()
        await("the error") { forgot.uiStateFlow.value.errorMessage != null }
        assertEquals(invalid, forgot.uiStateFlow.value.errorMessage)
    }

    @Test
    fun aWrongOrReusedOtpIsRefused() {
        val phone = newPhone()
        val otp = sendOtp(handle("fullName" to "Mina Gurung", "email" to "mina@example.com", "phoneNumber" to phone), phone, "Mina@2024")
        val args = arrayOf("fullName" to "Mina Gurung", "email" to "mina@example.com", "phone" to phone, "password" to "Mina@2024")

        // Picks a code that surely differs from the real one: 654321 if the real code happens to
        // be 123456, else 123456.
        val wrong = verify(if (otp == "123456") "654321" else "123456", *args)
        await("the error") { wrong.uiState.value.errorMessage != null }
        assertEquals("Invalid OTP", wrong.uiState.value.errorMessage!!.title)

        assertEquals(NavAction.NavigateUp, next(verify(otp, *args).events))

        // The same code, used again for a password reset, must be refused. The student's stored
        // password must not become the one that reset tried to set.
        val reused = verify(otp, "phone" to phone, "password" to "Other@2024", "isFromForgotPassword" to true)
        await("the error") { reused.uiState.value.errorMessage != null }
        assertEquals("Invalid OTP", reused.uiState.value.errorMessage!!.title)
        assertNotEquals("Other@2024", ctx.students.values.single { it.phone == phone }.password)
    }
}
