/*
 * Walks the payment flows (gateway listing, free enrolment, manual bank proof, the eSewa wallet
 * sequence and transaction history) through the view models in TestApp's Koin container, against
 * the local test server, whose eSewa endpoints are set up in init. Screens are chained the way the
 * navigation host does it: a screen emits a NavAction, handle checks its route and turns its
 * params into a SavedStateHandle, and that handle becomes the next screen's Koin parameter. By
 * default each test signs in a fresh random student, so purchases never carry over between tests.
 * purchased reads enrolment back through a new course detail screen.
 */
package payments

import TestApp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavType
import androidx.navigation.internal.NavContext
import androidx.savedstate.savedState
import app.coursedetail.CourseDetailViewModel
import app.esewa.EsewaApiClient
import app.esewa.login.EsewaLoginViewModel
import app.esewa.login.EsewaPaymentViewModel
import app.esewa.login.EsewaSplashViewModel
import app.esewa.login.PaymentResult
import app.nav.NavAction
import app.nav.NavRoute
import app.network3.StudentApiClient
import app.payment.PaymentUiState
import app.payment.PaymentViewModel
import app.result.ApiResult
import app.storage2.KeyValueStore
import app.transactions.TransactionListViewModel
import com.selvario.components.payment.esewa.models.EsewaTransactionDetails
import com.selvario.components.payment.esewa.models.EsewaTransactionResponse
import com.selvario.models.PaymentMethod
import com.selvario.models.TransactionListResponse
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import stubs.StudentRecord
import stubs.esewa

class PaymentsTest {
    init {
        // eSewa's host is the stand-in on this machine; its field key is the test's own.
        System.setProperty("esewa.base.url", "http://127.0.0.1:${TestApp.server.port}/esewa/")
        // The key is set only when absent, so a key supplied from outside is kept, and every test
        // instance in this JVM reuses the first random 16-byte key generated.
        if (System.getProperty("esewa.cipher.key") == null) {
            System.setProperty("esewa.cipher.key", Base64.getEncoder().encodeToString(Random.nextBytes(16)))
        }
    }

    /**
     * A fresh UUID per call keeps each test's purchases and transactions apart, and getOrPut keeps
     * an existing record when an id is reused.
     */
    private fun signIn(id: String = "stu-pay-" + UUID.randomUUID()): String {
        val ctx = TestApp.server.ctx
        ctx.students.getOrPut(id) { StudentRecord(id, "9800000009", "secret", "Bina Rai") }
        // Only the token is stored here, with no student id.
        TestApp.koin.get<KeyValueStore>().save("token", ctx.issueToken(id))
        return id
    }

    private suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T = withTimeout(10_000) { first(condition) }
    /**
     * Returns the first value the flow emits, failing after ten seconds if none arrives.
     */
    private suspend fun <T> Flow<T>.next(): T = withTimeout(10_000) { first() }

    /** The payment screen as the navigation host hands it its back stack entry (route Payment). */
    private fun payment(courseId: String, planId: String, type: String = "COURSE"): PaymentViewModel {
        // The three route arguments are declared as strings so the back stack entry carries them
        // typed, as the host would. The view model receives the entry itself as its Koin
        // parameter.
        val destination = NavDestination("composable").apply {
            listOf("courseId", "pricingPlanId", "type").forEach { addArgument(it, NavArgument.Builder().setType(NavType.StringType).build()) }
        }
        val args = savedState(mapOf("courseId" to courseId, "pricingPlanId" to planId, "type" to type))
        val entry = NavBackStackEntry.create(NavContext(), destination, args)
        return TestApp.koin.get { parametersOf(entry) }
    }

    /**
     * A screen counts as loaded once loading has ended and its gateway list is present.
     */
    private suspend fun PaymentViewModel.loaded(): PaymentUiState = state.await { !it.isLoading && it.paymentGateways != null }

    private suspend fun purchased(courseId: String): Boolean =
        TestApp.koin.get<CourseDetailViewModel> { parametersOf(SavedStateHandle(mapOf("courseId" to courseId, "type" to "COURSE"))) }
            .state.await { !it.isLoading }.isPurchased

    /** The route a NavigateWithParams event names, as the navigation host turns its params into one. */
    private fun NavAction.handle(route: NavRoute): SavedStateHandle {
        assertIs<NavAction.NavigateWithParams>(this)
        assertEquals(route, this.route)
        // Only isProduction is turned from a string into a Boolean. Every other param stays a
        // string, because the following screens read them with get<String>.
        return SavedStateHandle(params.mapValues { (k, v) -> if (k == "isProduction") v.toBoolean() else v })
    }

    @Test
    fun paymentOptionsAreListedForTheProductAndOneIsChosen() = runBlocking {
        signIn()
        val vm = payment("c-phys-1", "plan-phys-1-year")
        val state = vm.loaded()
        // The App Store is offered on iOS only, never on desktop; khalti is switched off on the server.
        assertEquals(listOf("esewa", "manual", "whatsapp"), state.paymentGateways!!.map { it.key })
        assertNull(state.applePaymentConfigKey)
        assertEquals("JB0BBQ4aD0UqIThFJwAKBgAXEUkEGQUBBAwdOgABHD4DChwUAB0R", state.eSewaPaymentConfigKey?.merchantId)

        // Choosing WhatsApp is answered with one navigation event whose params carry the phone
        // number and a prefilled message.
        vm.selectChannel(PaymentMethod.WHATSAPP)
        val event = vm.events.next()
        assertEquals(NavAction.NavigateWithParams(NavRoute.WHATSAPP, mapOf("phoneNumber" to "+977 980-1234567", "message" to "Hello, I would like to buy a course.")), event)

        // The manual configuration is awaited separately rather than assumed present along with
        // the gateways. The bank channel is picked by its type.
        val bank = vm.state.await { it.manualPaymentConfigKey != null }.manualPaymentConfigKey!!.channels!!.first { it.type == "bank" }
        vm.selectManualChannel(bank)
        // Read straight from state.value, since selecting a channel opens the sheet and records
        // the choice at once.
        assertTrue(vm.state.value.showManualPaymentSheet)
        assertEquals("Nabil Bank", vm.state.value.selectedManualChannel?.bank?.bankName)
    }

    @Test
    fun freeEnrolmentEnrolsAndTheCourseShowsAsPurchased() = runBlocking {
        signIn()
        // Checked false first, so the later true can come only from this enrolment.
        assertFalse(purchased("c-eng-1"))
        val vm = payment("c-eng-1", "plan-eng-1-free")
        assertEquals(listOf("free"), vm.loaded().paymentGateways!!.map { it.key })
        vm.selectChannel(PaymentMethod.FREE)
        vm.state.await { it.verificationSuccess && !it.isLoading }
        assertTrue(purchased("c-eng-1"))

        // A paid plan is not given away: the server's refusal reaches the screen.
        val paid = payment("c-phys-1", "plan-phys-1-year")
        paid.loaded()
        // enrollCourse is called directly on a paid plan, skipping the gateway choice. The
        // server's refusal text must reach errorMessage and no purchase may be recorded.
        paid.enrollCourse()
        val refused = paid.state.await { it.errorMessage != null }
        assertEquals("This plan has to be paid for.", refused.errorMessage?.message)
        assertFalse(refused.verificationSuccess)
        assertFalse(purchased("c-phys-1"))
    }

    @Test
    fun manualPaymentIsSubmittedAndItsStatusChecked() = runBlocking {
        signIn()
        val vm = payment("c-phys-1", "plan-phys-1-year")
        val first = vm.state.await { !it.isLoading && it.manualPaymentConfigKey != null }
        vm.selectManualChannel(first.manualPaymentConfigKey!!.channels!!.first { it.type == "bank" })
        vm.submitManualPayment("bank", "NB-7781", "Nabil Bank", byteArrayOf(1, 2, 3))
        // Success must arrive with the submitting flag back at false.
        assertFalse(vm.state.await { it.manualSubmissionSuccess }.isSubmittingManualPayment)

        // The reference lands as the payment's transaction id, and a new screen reads the status back.
        val list = TestApp.koin.get<StudentApiClient>().fetchTransactions(status = "pending")
        val manual = (list.data as TransactionListResponse).data!!.transactions.single()
        assertEquals("manual" to "NB-7781", manual.paymentGateway to manual.gatewayTransactionId)
        // A separate screen for the same plan loads the submission status by itself.
        assertEquals("pending_review", payment("c-phys-1", "plan-phys-1-year").state.await { it.manualSubmissionStatus != null }.manualSubmissionStatus)

        // A second proof while the first is under review is refused and shown on the sheet.
        vm.resetManualSubmission()
        vm.submitManualPayment("bank", "NB-7782", null, byteArrayOf(4))
        val again = vm.state.await { it.manualSubmissionError != null }
        assertEquals("Your earlier payment is still being reviewed.", again.manualSubmissionError)
        assertFalse(again.manualSubmissionSuccess)
    }

    /** From the payment screen through eSewa's merchant check and wallet sign-in to the OTP screen. */
    private suspend fun esewaToOtp(esewaId: String): Pair<EsewaPaymentViewModel, String> {
        val vm = payment("c-phys-1", "plan-phys-1-year")
        vm.loaded()
        vm.selectChannel(PaymentMethod.E_SEWA)
        val flow = vm.events.next().handle(NavRoute.ESEWA_FLOW)
        // The route passes the amount as a string, and it matches the sum the paying test tops the
        // wallet up with.
        assertEquals("1600", flow.get<String>("amount"))
        val splash = TestApp.koin.get<EsewaSplashViewModel> { parametersOf(flow) }
        // The splash screen emits the route to sign-in without any call on it.
        val toLogin = splash.eventFlow.next().handle(NavRoute.ESEWA_LOGIN)
        val login = TestApp.koin.get<EsewaLoginViewModel> { parametersOf(toLogin) }
        login.updateEsewaId(esewaId)
        login.updatePassword("1122")
        login.submitLogin()
        val toConfirm = login.events.next().handle(NavRoute.ESEWA_CONFIRM)
        val confirm = TestApp.koin.get<EsewaPaymentViewModel> { parametersOf(toConfirm) }
        assertTrue(confirm.state.value.isOtpRequired)
        // The OTP is read from the server's record of what it sent to this wallet id.
        confirm.updateOtp(TestApp.server.ctx.esewa.otpSentTo(esewaId)!!)
        // The product id is returned as well, so the unpaid test can build a callback for the same
        // order.
        return confirm to flow.get<String>("productId")!!
    }

    @Test
    fun esewaPaymentPaidFromTheWalletEnrolsTheCourse() = runBlocking {
        signIn()
        TestApp.server.ctx.esewa.topUp("9806800001", 1600.0)
        // Destructuring takes only the confirm screen and ignores the product id.
        val (confirm) = esewaToOtp("9806800001")
        confirm.verifyOtp()
        val result = confirm.eventFlow.next()
        // assertIs smart-casts result, so amount is read from PaymentResult.Success.
        assertIs<PaymentResult.Success>(result)
        assertEquals("1600", result.amount)
        assertTrue(confirm.state.value.isSuccess)
        assertTrue(purchased("c-phys-1"))
    }

    @Test
    fun anEsewaSignInWhoseMessageIsPlainTextReachesTheOtpScreen() = runBlocking {
        signIn()
        val esewa = TestApp.server.ctx.esewa
        // The flag makes the server answer sign-in with a plain-text message. finally resets it
        // because the server context is shared across tests.
        esewa.plainLoginMessage = true
        try {
            esewaToOtp("9806800001")
        } finally {
            esewa.plainLoginMessage = false
        }
        // Without this, runBlocking would return the Pair from esewaToOtp, and a test method has
        // to return Unit.
        Unit
    }

    @Test
    fun unpaidEsewaPaymentLeavesTheCourseUnenrolled() = runBlocking {
        signIn()
        // The stand-in wallet holds nothing: eSewa refuses the charge and the screen ends the payment.
        val (confirm, orderId) = esewaToOtp("sita@example.com")
        confirm.verifyOtp()
        val refused = confirm.state.await { it.errorMessage != null }
        assertEquals("Insufficient balance in your eSewa wallet", refused.errorMessage?.message)
        // The refusal is terminal, and reportPaymentError then emits a Failure on eventFlow.
        assertTrue(refused.isTerminalError)
        confirm.reportPaymentError()
        assertIs<PaymentResult.Failure>(confirm.eventFlow.next())

        // A callback that claims success ("00") without a payment eSewa knows of enrols nothing.
        val forged = EsewaTransactionResponse(
            productId = orderId, totalAmount = "1600", code = "00",
            transactionDetails = EsewaTransactionDetails(status = "COMPLETE", referenceId = "ES-FORGED")
        )
        // Posts the made-up response to the app server's eSewa callback endpoint. An ErrorResult
        // and a still-unpurchased course show that a success code alone does not enrol.
        val callback = TestApp.koin.get<EsewaApiClient>().checkTransaction("http://127.0.0.1:${TestApp.server.port}/v2/payment/esewa/callback", forged)
        assertIs<ApiResult.ErrorResult<*>>(callback)
        assertFalse(purchased("c-phys-1"))
    }

    @Test
    fun transactionsArePagedFilteredAndAnInvoiceOpens() = runBlocking {
        signIn("stu-history")
        val vm = TestApp.koin.get<TransactionListViewModel>()
        val first = vm.uiState.await { !it.isLoading }
        // Twenty per page across two pages.
        assertEquals(20, first.transactions.size)
        assertTrue(first.hasMore)
        assertEquals(2, first.totalPages)
        vm.loadNextPage()
        val all = vm.uiState.await { it.currentPage == 2 && !it.isPaginating }
        // Twenty-three items with distinct ids means page two's three were appended without
        // repeating any of the first twenty.
        assertEquals(23, all.transactions.size)
        assertEquals(23, all.transactions.map { it.id }.toSet().size)
        assertFalse(all.hasMore)

        // Filtering is checked on the client: exactly two transactions come back, both refunded.
        val refunded = TestApp.koin.get<StudentApiClient>().fetchTransactions(status = "refunded").data!!.data!!.transactions
        assertEquals(listOf("refunded", "refunded"), refunded.map { it.status })

        val paid = all.transactions.first { it.status == "completed" }
        // The invoice for a known id must describe the same transaction and course as its list
        // entry.
        vm.loadInvoice(paid.id)
        val invoice = vm.uiState.await { it.invoiceDetail != null }.invoiceDetail!!
        assertEquals(paid.id, invoice.transaction.id)
        assertEquals(paid.courseDetails?.title, invoice.courseDetails?.title)
        assertEquals("Course Platform Pvt. Ltd.", invoice.platform.companyName)

        // An unknown id sets invoiceError with the server's message instead.
        vm.loadInvoice("txn-unknown")
        assertEquals("No such transaction.", vm.uiState.await { it.invoiceError != null }.invoiceError?.message)
    }
}
