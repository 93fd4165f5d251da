/*
 * Stand-in for the platform's account endpoints: sign-in and its login info, sign-up with an OTP,
 * password reset, the student's profile, avatar, logout and account-deletion request, and the CMS
 * pages. Students live in memory (StubContext.students, seeded from stubs/data/auth.json); a token
 * is issued at sign-in and revoked at logout. The SMS/OTP service is a plain stand-in: it makes a
 * random code per phone, prints it on the server's console and accepts it once (a test reads it
 * with StubContext.otpFor).
 */
package stubs

import com.selvario.models.AccountDeletionData
import com.selvario.models.AccountDeletionRequestBody
import com.selvario.models.AccountDeletionResponseWrapper
import com.selvario.models.AvatarUploadResponseData
import com.selvario.models.AvatarUploadResponseWrapper
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.DeviceEntry
import com.selvario.models.ErrorWrapper
import com.selvario.models.HomeResponseWrapper
import com.selvario.models.LoginInfoData
import com.selvario.models.LoginInfoResponseWrapper
import com.selvario.models.LoginRequest
import com.selvario.models.LoginResponseUser
import com.selvario.models.LoginResponseWrapper
import com.selvario.models.NewRegisterRequest
import com.selvario.models.OtpRequest
import com.selvario.models.ProfileUser
import com.selvario.models.RegisterResponse
import com.selvario.models.RegisterResponseWrapper
import com.selvario.models.SignUpInitialRequest
import com.selvario.models.StudentProfileData
import com.selvario.models.StudentProfileResponseWrapper
import com.selvario.models.TermsResponse
import com.selvario.models.TermsResponseWrapper
import com.selvario.models.UpdateProfileRequest
import com.selvario.models.UpdateProfileResponseWrapper
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable

/** stubs/data/auth.json: the seeded students, the login info and the CMS pages. */
@Serializable
class AuthSeed(val students: List<NewRegisterRequest>, val loginInfo: LoginInfoData, val pages: List<TermsResponse>)

/** What the stand-in keeps per server beside StubContext.students. */
class AuthState {
    /** phone → the OTP code waiting to be used */
    val otps = ConcurrentHashMap<String, String>()
    /** student id → the profile as shown on GET v1/student/profile */
    val profiles = ConcurrentHashMap<String, ProfileUser>()
    val avatars = ConcurrentHashMap<String, ByteArray>()
    /** student id → the reference code of the account-deletion request */
    val deletions = ConcurrentHashMap<String, String>()
}

private val authStates = ConcurrentHashMap<StubContext, AuthState>()
private val StubContext.auth: AuthState get() = authStates.getOrPut(this) { AuthState() }

/** The OTP code the stand-in has sent to this phone and not yet accepted, if any. */
fun StubContext.otpFor(phone: String): String? = auth.otps[phone]

private suspend fun ApplicationCall.fail(status: HttpStatusCode, title: String, message: String) =
    respond(status, ErrorWrapper(status.value, title, message))

private fun StubContext.addStudent(phone: String, password: String, name: String, email: String?): StudentRecord =
    StudentRecord(UUID.randomUUID().toString(), phone, password, name, email).also { students[it.id] = it }

private fun StubContext.profileOf(s: StudentRecord): ProfileUser =
    auth.profiles.getOrPut(s.id) { ProfileUser(fullName = s.name, email = s.email, dialcode = "+977", mobile = s.phone, device = emptyList()) }

private fun StubContext.findByPhone(phone: String?): StudentRecord? = students.values.firstOrNull { it.phone == phone }

/** Takes the phone's code if it matches; a code is accepted once. */
private fun StubContext.acceptOtp(phone: String?, code: String?): Boolean =
    phone != null && code != null && auth.otps.remove(phone, code)

/** Signs the student in on this device: records the device and issues a token. */
private fun StubContext.signIn(student: StudentRecord, deviceId: String?, platform: String?, deviceToken: String?, details: String?): RegisterResponse {
    val device = DeviceEntry(
        id = UUID.randomUUID().toString(), deviceName = platform, deviceId = deviceId, deviceType = platform,
        deviceStatus = true, deviceToken = deviceToken, lastLoggedIn = Instant.now().toString(), deviceDetailsJson = details
    )
    val profile = profileOf(student).let { p -> p.copy(device = p.device.orEmpty().filter { it.deviceId != deviceId } + device) }
    auth.profiles[student.id] = profile
    val user = LoginResponseUser(id = student.id, fullName = student.name, email = student.email, role = "student", avatar = profile.avatar, mobile = student.phone)
    return RegisterResponse(user = user, accessToken = issueToken(student.id))
}

fun Route.authRoutes(ctx: StubContext) {
    val seed = ctx.seed<AuthSeed>("auth.json")
    seed.students.forEach { ctx.addStudent(it.mobile!!, it.password!!, it.name!!, it.email) }

    get("v1/app/login-info") {
        call.respond(LoginInfoResponseWrapper(success = true, data = seed.loginInfo))
    }

    get("v1/cms/app") {
        val page = seed.pages.firstOrNull { it.type == call.request.queryParameters["type"] }
            ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such page.")
        call.respond(TermsResponseWrapper(statusCode = 200, message = "OK", data = page))
    }

    post("v1/student/login") {
        val request = call.receive<LoginRequest>()
        val student = ctx.findByPhone(request.phone)
            ?: request.email?.takeIf { it.isNotEmpty() }?.let { e -> ctx.students.values.firstOrNull { it.email == e } }
        if (student == null || student.password != request.password) {
            return@post call.fail(HttpStatusCode.BadRequest, "Invalid credentials", "The phone number or password is incorrect.")
        }
        val data = ctx.signIn(student, request.deviceId, request.platform, request.deviceToken, request.deviceDetails)
        call.respond(LoginResponseWrapper(success = true, message = "Signed in", data = data))
    }

    post("v1/student/initiate-register") {
        val request = call.receive<SignUpInitialRequest>()
        if (ctx.findByPhone(request.mobile) != null) {
            return@post call.fail(HttpStatusCode.Conflict, "Already registered", "An account with this phone number already exists.")
        }
        call.respond(DefaultSuccessWrapper("Continue with your password"))
    }

    suspend fun ApplicationCall.sendOtp() {
        val request = receive<OtpRequest>()
        val phone = request.mobile ?: return fail(HttpStatusCode.BadRequest, "Invalid input", "A phone number is needed.")
        val registered = ctx.findByPhone(phone) != null
        if (request.purpose == "registration" && registered) {
            return fail(HttpStatusCode.Conflict, "Already registered", "An account with this phone number already exists.")
        }
        if (request.purpose == "password_reset" && !registered) {
            return fail(HttpStatusCode.NotFound, "Not found", "No account uses this phone number.")
        }
        val code = Random.nextInt(100000, 1000000).toString()
        ctx.auth.otps[phone] = code
        println("[stand-in SMS] OTP for ${request.dialCode}$phone (${request.purpose}): $code")
        respond(DefaultSuccessWrapper("OTP sent"))
    }
    post("v1/otp/send") { call.sendOtp() }
    post("v1/otp/resend") { call.sendOtp() }

    post("v1/student/register") {
        val request = call.receive<NewRegisterRequest>()
        if (ctx.findByPhone(request.mobile) != null) {
            return@post call.fail(HttpStatusCode.Conflict, "Already registered", "An account with this phone number already exists.")
        }
        if (!ctx.acceptOtp(request.mobile, request.phoneOtp)) {
            return@post call.fail(HttpStatusCode.BadRequest, "Invalid OTP", "The OTP is wrong or has already been used.")
        }
        val student = ctx.addStudent(request.mobile!!, request.password.orEmpty(), request.name.orEmpty(), request.email)
        val data = ctx.signIn(student, request.deviceId, request.platform, request.deviceToken, request.deviceDetails)
        call.respond(RegisterResponseWrapper(success = true, message = "Registered", data = data))
    }

    post("v1/student/reset-password") {
        val request = call.receive<NewRegisterRequest>()
        val student = ctx.findByPhone(request.mobile)
            ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "No account uses this phone number.")
        if (!ctx.acceptOtp(request.mobile, request.phoneOtp)) {
            return@post call.fail(HttpStatusCode.BadRequest, "Invalid OTP", "The OTP is wrong or has already been used.")
        }
        student.password = request.password.orEmpty()
        val data = ctx.signIn(student, request.deviceId, request.platform, request.deviceToken, request.deviceDetails)
        call.respond(RegisterResponseWrapper(success = true, message = "Password changed", data = data))
    }

    get("v1/student/profile") {
        val student = with(ctx) { call.student() } ?: return@get
        call.respond(StudentProfileResponseWrapper(statusCode = 200, message = "OK", data = StudentProfileData(user = ctx.profileOf(student))))
    }

    patch("v1/student/profile") {
        val student = with(ctx) { call.student() } ?: return@patch
        val r = call.receive<UpdateProfileRequest>()
        r.name?.let { student.name = it }
        ctx.profileOf(student).let { p ->
            ctx.auth.profiles[student.id] = p.copy(fullName = student.name, gender = r.gender ?: p.gender, dob = r.dob ?: p.dob, address = r.address ?: p.address,
                city = r.city ?: p.city, country = r.country ?: p.country)
        }
        call.respond(UpdateProfileResponseWrapper(success = true, message = "Profile updated"))
    }

    post("v1/student/profile/avatar") {
        val student = with(ctx) { call.student() } ?: return@post
        var bytes: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            if (part.name == "avatar") when (part) {
                is PartData.FileItem -> bytes = part.provider().readRemaining().readByteArray()
                is PartData.BinaryItem -> bytes = part.provider().readByteArray()
                else -> {}
            }
            part.dispose()
        }
        val image = bytes?.takeIf { it.isNotEmpty() }
            ?: return@post call.fail(HttpStatusCode.BadRequest, "Invalid input", "No avatar image was sent.")
        ctx.auth.avatars[student.id] = image
        val url = "http://${call.request.local.localAddress}:${call.request.local.localPort}/v1/student/avatar/${student.id}-${image.contentHashCode().toUInt()}.jpg"
        ctx.auth.profiles[student.id] = ctx.profileOf(student).copy(avatar = url)
        call.respond(AvatarUploadResponseWrapper(success = true, message = "Avatar updated", statusCode = 200, data = AvatarUploadResponseData(avatar = url)))
    }

    get("v1/student/avatar/{file}") {
        val id = call.parameters["file"]!!.substringBeforeLast('-')
        val image = ctx.auth.avatars[id] ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No avatar.")
        call.respondBytes(image, ContentType.Image.JPEG)
    }

    post("v1/student/logout") {
        with(ctx) { call.student() } ?: return@post
        ctx.tokens.remove(call.request.headers[HttpHeaders.Authorization]!!.removePrefix("Bearer").trim())
        call.respond(HomeResponseWrapper(title = "Signed out", message = "You have been signed out."))
    }

    post("v1/student/account-deletion-request") {
        val student = with(ctx) { call.student() } ?: return@post
        val request = call.receive<AccountDeletionRequestBody>()
        if (request.reason.isBlank()) {
            return@post call.fail(HttpStatusCode.BadRequest, "Invalid input", "Please give a reason.")
        }
        val already = ctx.auth.deletions.containsKey(student.id)
        val refCode = ctx.auth.deletions.getOrPut(student.id) { "DEL-" + UUID.randomUUID().toString().take(8).uppercase() }
        call.respond(AccountDeletionResponseWrapper(success = true, message = "Request received", data = AccountDeletionData(refCode, already)))
    }
}
