/*
 * Stand-in for the course platform's payment and transaction endpoints: the gateways offered for a
 * product and plan, free enrolment, eSewa purchase orders and their callback, manual payment
 * proofs, and the student's transactions, which are made from the payments (stubs/data/payments.json
 * holds the gateways, a free plan, eSewa's merchant and wallets, and one student's earlier payments).
 * Products and plans come from stubs/data/catalog.json; enrolments go to StubContext.enrollments.
 * The eSewa callback enrols only a payment that the eSewa stand-in (EsewaStub.kt) confirms.
 */
package stubs

import com.selvario.components.payment.esewa.models.EsewaTransactionResponse
import com.selvario.models.CourseData
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.ESewaPaymentInitiateResponse
import com.selvario.models.ESewaPaymentInitiateResponseWrapper
import com.selvario.models.ErrorWrapper
import com.selvario.models.ManualPaymentStatusData
import com.selvario.models.ManualPaymentStatusResponseWrapper
import com.selvario.models.ManualPaymentSubmitData
import com.selvario.models.ManualPaymentSubmitResponseWrapper
import com.selvario.models.PaymentGateway
import com.selvario.models.PaymentGatewaysResponse
import com.selvario.models.PricingWrapper
import com.selvario.models.StudentTransaction
import com.selvario.models.TransactionCourseDetails
import com.selvario.models.TransactionDetailData
import com.selvario.models.TransactionDetailResponse
import com.selvario.models.TransactionListData
import com.selvario.models.TransactionListResponse
import com.selvario.models.TransactionMeta
import com.selvario.models.TransactionPagination
import com.selvario.models.TransactionPlatformInfo
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.round
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class PaymentsSeed(
    val esewa: EsewaSeed,
    val gateways: List<JsonObject> = emptyList(),
    val pricingPlans: List<JsonObject> = emptyList(),
    val gatewayFees: Map<String, Double> = emptyMap(),
    val meta: TransactionMeta = TransactionMeta(),
    val platform: TransactionPlatformInfo = TransactionPlatformInfo(),
    val payments: List<PaymentRecord> = emptyList()
)

/** One payment of a student; the transactions the student sees are made from these. */
@Serializable
class PaymentRecord(
    val id: String,
    val studentId: String,
    val purchaseOrderId: String,
    val productId: String,
    val gateway: String,
    var status: String,
    val listPrice: Double = 0.0,
    val amount: Double = 0.0,
    val createdAt: String,
    var updatedAt: String? = null,
    var gatewayTransactionId: String? = null,
    val refundAmount: Double = 0.0,
    val refundReason: String? = null,
    val refundedAt: String? = null
)

/** A proof of payment waiting for the platform's review. */
private class ManualSubmission(val id: String, val record: PaymentRecord, val channelLabel: String?, val proof: ByteArray) {
    val status = "pending_review"
}

private class Plan(val productId: String, val pricing: PricingWrapper) {
    val price: Double get() = pricing.discountedPrice ?: pricing.listPrice ?: 0.0
    val isFree: Boolean get() = pricing.planType == "FREE" || price <= 0.0
}

private suspend fun ApplicationCall.refuse(status: HttpStatusCode, title: String, message: String) =
    respond(status, ErrorWrapper(status.value, title, message))

private fun amountText(amount: Double): String = amount.toBigDecimal().stripTrailingZeros().toPlainString()

fun Route.paymentRoutes(ctx: StubContext) {
    // eSewa's own host, served by this server under /esewa/ (esewa.base.url points the app there).
    esewaRoutes(ctx)
    val json = ctx.json
    val seed = ctx.seed<PaymentsSeed>("payments.json")
    val catalog = ctx.seed<Catalog>("catalog.json")
    val products = (catalog.courses + catalog.packages).map { json.decodeFromJsonElement<CourseData>(it) }.associateBy { it.id!! }
    val plans = (catalog.pricingPlans + seed.pricingPlans).associate {
        it["_id"]!!.jsonPrimitive.content to Plan(it["productId"]!!.jsonPrimitive.content, json.decodeFromJsonElement<PricingWrapper>(it))
    }
    val gateways = seed.gateways.map { g ->
        g["products"]?.jsonArray?.map { it.jsonPrimitive.content } to json.decodeFromJsonElement<PaymentGateway>(g).let {
            if (it.key == "esewa") it.copy(merchantId = seed.esewa.merchantId, secretKey = seed.esewa.merchantSecret) else it
        }
    }
    // student id → payments, newest last; purchase order id → payment
    val payments = ConcurrentHashMap<String, MutableList<PaymentRecord>>()
    val orders = ConcurrentHashMap<String, PaymentRecord>()
    // student id → product id → the latest manual submission
    val submissions = ConcurrentHashMap<String, ConcurrentHashMap<String, ManualSubmission>>()

    fun record(p: PaymentRecord) {
        payments.getOrPut(p.studentId) { CopyOnWriteArrayList() }.add(p)
        orders[p.purchaseOrderId] = p
    }
    fun enrol(studentId: String, productId: String) {
        ctx.enrollments.getOrPut(studentId) { ConcurrentHashMap.newKeySet() }.add(productId)
    }
    seed.payments.forEach { p ->
        record(p)
        if (p.status == "completed") enrol(p.studentId, p.productId)
    }
    fun newPayment(studentId: String, plan: Plan, gateway: String, status: String) = PaymentRecord(
        id = "txn-" + UUID.randomUUID().toString().take(8), studentId = studentId, purchaseOrderId = "po-" + UUID.randomUUID().toString().take(12),
        productId = plan.productId, gateway = gateway, status = status, listPrice = plan.pricing.listPrice ?: plan.price,
        amount = plan.price, createdAt = Instant.now().toString()
    ).also { record(it) }

    fun PaymentRecord.toTransaction(): StudentTransaction {
        val fee = seed.gatewayFees[gateway] ?: 0.0
        val feeAmount = round(amount * fee) / 100
        val product = products[productId]
        return StudentTransaction(
            id = id, purchaseOrderId = purchaseOrderId, gatewayTransactionId = gatewayTransactionId,
            productType = product?.type?.lowercase() ?: "course", status = status, paymentGateway = gateway,
            currency = product?.currency ?: "NPR", originalAmount = listPrice, discountAmount = listPrice - amount,
            paidAmount = amount, gatewayFeePercentage = fee, gatewayFeeAmount = feeAmount, actualAmount = amount - feeAmount,
            refundedAt = refundedAt, refundAmount = refundAmount, refundReason = refundReason,
            courseDetails = product?.let { TransactionCourseDetails(it.id, it.title, it.image, it.id) },
            createdAt = createdAt, updatedAt = updatedAt
        )
    }

    /** The product and plan a request names ({courseId|packageId, pricingPlanId}); null after answering 404. */
    suspend fun ApplicationCall.planOf(fields: Map<String, String>): Plan? {
        val productId = fields["courseId"] ?: fields["packageId"]
        val type = if (fields["courseId"] != null) "COURSE" else "PACKAGE"
        val plan = fields["pricingPlanId"]?.let { plans[it] }
        if (productId == null || products[productId]?.type != type || plan?.productId != productId) {
            refuse(HttpStatusCode.NotFound, "Not found", "No such product or pricing plan.")
            return null
        }
        return plan
    }

    get("v2/payment/gateways/{productId}/{planId}") {
        with(ctx) { call.student() } ?: return@get
        val productId = call.parameters["productId"]!!
        val plan = plans[call.parameters["planId"]]?.takeIf { it.productId == productId }
            ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "No such product or pricing plan.")
        val offered = if (plan.isFree) listOf(PaymentGateway(key = "free", label = "Enrol for free", enabled = true))
        else gateways.filter { (only, g) -> g.enabled != false && (only == null || productId in only) }.map { it.second }
        call.respond(PaymentGatewaysResponse(data = offered))
    }

    post("v2/payment/free/enroll") {
        val student = with(ctx) { call.student() } ?: return@post
        val plan = call.planOf(call.receive<Map<String, String>>()) ?: return@post
        if (!plan.isFree) return@post call.refuse(HttpStatusCode.BadRequest, "Not free", "This plan has to be paid for.")
        if (plan.productId !in ctx.enrollments[student.id].orEmpty()) {
            newPayment(student.id, plan, "free", "completed")
            enrol(student.id, plan.productId)
        }
        call.respond(DefaultSuccessWrapper("You are enrolled."))
    }

    post("v2/payment/esewa/initiate") {
        val student = with(ctx) { call.student() } ?: return@post
        val plan = call.planOf(call.receive<Map<String, String>>()) ?: return@post
        if (plan.isFree) return@post call.refuse(HttpStatusCode.BadRequest, "Free plan", "This plan is free: enrol instead.")
        if (plan.productId in ctx.enrollments[student.id].orEmpty()) {
            return@post call.refuse(HttpStatusCode.Conflict, "Already enrolled", "You already own this course.")
        }
        val order = newPayment(student.id, plan, "esewa", "pending")
        val product = products.getValue(plan.productId)
        call.respond(ESewaPaymentInitiateResponseWrapper(
            success = true, customESewa = true,
            data = ESewaPaymentInitiateResponse(
                purchaseOrderId = order.purchaseOrderId, paymentInitiateId = order.id, amount = amountText(order.amount),
                currency = plan.pricing.currency, productName = product.title, imageUrl = product.image,
                merchantId = seed.esewa.merchantId, callbackUrl = "v2/payment/esewa/callback"
            )
        ))
    }

    post("v2/payment/esewa/callback") {
        val report = call.receive<EsewaTransactionResponse>()
        val order = report.productId?.let { orders[it] }?.takeIf { it.gateway == "esewa" }
            ?: return@post call.refuse(HttpStatusCode.NotFound, "Not found", "No such purchase order.")
        // The client's own status code is not trusted: eSewa is asked about the reference.
        val reference = report.transactionDetails?.referenceId
        val paid = reference?.let { ctx.esewa.confirmed(it) }
        if (paid == null || paid.productId != order.purchaseOrderId || abs(paid.amount - order.amount) > 0.005) {
            return@post call.refuse(HttpStatusCode.PaymentRequired, "Payment not verified", "eSewa has no completed payment for this order.")
        }
        synchronized(order) {
            if (order.status != "completed") {
                order.status = "completed"
                order.gatewayTransactionId = reference
                order.updatedAt = Instant.now().toString()
                enrol(order.studentId, order.productId)
            }
        }
        call.respond(DefaultSuccessWrapper("Payment verified."))
    }

    post("v2/payment/manual/submit") {
        val student = with(ctx) { call.student() } ?: return@post
        val fields = mutableMapOf<String, String>()
        var proof: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> fields[part.name!!] = part.value
                is PartData.FileItem -> if (part.name == "paymentProof") proof = part.provider().readRemaining().readByteArray()
                else -> {}
            }
            part.dispose()
        }
        val plan = call.planOf(fields) ?: return@post
        val channels = gateways.map { it.second }.find { it.key == "manual" }?.channels.orEmpty().filter { it.isActive == true }
        val channelType = fields["channelType"]
        val image = proof?.takeIf { it.isNotEmpty() }
        when {
            plan.isFree -> return@post call.refuse(HttpStatusCode.BadRequest, "Free plan", "This plan is free: enrol instead.")
            channels.none { it.type == channelType } -> return@post call.refuse(HttpStatusCode.BadRequest, "Invalid input", "Choose one of the listed payment channels.")
            image == null -> return@post call.refuse(HttpStatusCode.BadRequest, "Invalid input", "Attach a photo of the payment receipt.")
        }
        val mine = submissions.getOrPut(student.id) { ConcurrentHashMap() }
        if (mine[plan.productId]?.status == "pending_review") {
            return@post call.refuse(HttpStatusCode.Conflict, "Already submitted", "Your earlier payment is still being reviewed.")
        }
        val submission = ManualSubmission(
            "ms-" + UUID.randomUUID().toString().take(8), newPayment(student.id, plan, "manual", "pending"),
            fields["channelLabel"], image!!
        )
        submission.record.gatewayTransactionId = fields["transactionId"]
        mine[plan.productId] = submission
        call.respond(ManualPaymentSubmitResponseWrapper(true, "Your payment was submitted for review.", ManualPaymentSubmitData(submission.id, submission.status)))
    }

    get("v2/payment/manual/status") {
        val student = with(ctx) { call.student() } ?: return@get
        val q = call.request.queryParameters
        val productId = q["courseId"] ?: q["packageId"]
        val submission = productId?.let { submissions[student.id]?.get(it) }
        call.respond(ManualPaymentStatusResponseWrapper(true, submission?.let {
            ManualPaymentStatusData(it.id, it.status, null, it.record.createdAt)
        }))
    }

    get("v1/student/transactions") {
        val student = with(ctx) { call.student() } ?: return@get
        val q = call.request.queryParameters
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val all = payments[student.id].orEmpty().sortedByDescending { it.createdAt }
            .filter { q["status"] == null || it.status == q["status"] }
        val totalPages = maxOf(1, (all.size + limit - 1) / limit)
        val items = all.drop((page - 1) * limit).take(limit).map { it.toTransaction() }
        call.respond(TransactionListResponse(
            success = true, statusCode = 200,
            data = TransactionListData(items, TransactionPagination(all.size, totalPages, page, limit, page < totalPages), seed.meta)
        ))
    }

    get("v1/student/transactions/{id}") {
        val student = with(ctx) { call.student() } ?: return@get
        val transaction = payments[student.id].orEmpty().find { it.id == call.parameters["id"] }?.toTransaction()
            ?: return@get call.refuse(HttpStatusCode.NotFound, "Not found", "No such transaction.")
        call.respond(TransactionDetailResponse(true, statusCode = 200, data = TransactionDetailData(transaction, transaction.courseDetails, seed.platform)))
    }
}
