/*
 * Stand-in for the lesson content service and the file host behind it: the video, note and
 * solution-video access answers, marking an item complete or not, the upload of annotated PDFs,
 * and the files those answers point to (HLS playlists and keys, note PDFs generated at start),
 * served from this machine. Lesson content is seeded from stubs/data/lessons.json, keyed by the
 * catalog item id (stubs/data/catalog.json). Keys and note passwords go out XOR-encoded with the
 * student's id, as the app decodes them.
 */
package stubs

import com.selvario.models.ChapterItem
import com.selvario.models.CompleteLessonResponse
import com.selvario.models.CourseData
import com.selvario.models.ErrorWrapper
import com.selvario.models.NoteContentData
import com.selvario.models.NoteInfo
import com.selvario.models.NoteRequest
import com.selvario.models.NoteRes
import com.selvario.models.PdfTopic
import com.selvario.models.VideoChapterItem
import com.selvario.models.VideoContentData
import com.selvario.models.VideoInfo
import com.selvario.models.VideoRequest
import com.selvario.models.VideoRes
import crypto.XorStringCodec
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement

@Serializable
class LessonSeed(val videos: List<VideoSeed> = emptyList(), val notes: List<NoteSeed> = emptyList(), val solutions: List<VideoSeed> = emptyList())

/** A video's AES-128 key (hex) and its chapter marks; a solution video also has its own title. */
@Serializable
class VideoSeed(val id: String, val key: String, val title: String? = null, val chapters: List<VideoChapterItem> = emptyList())

/** A note's password, the text of its pages and its chapters. */
@Serializable
class NoteSeed(val id: String, val password: String, val pages: List<String>, val chapters: List<PdfTopic> = emptyList())

/** A plain PDF with one page per text; a comment pads it so that it arrives in several reads. */
fun notePdf(pages: List<String>): ByteArray {
    val n = pages.size
    val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [${(0 until n).joinToString(" ") { "${3 + 2 * it} 0 R" }}] /Count $n >>")
    pages.forEachIndexed { i, text ->
        val content = "BT /F1 18 Tf 72 760 Td (${text.replace("(", "\\(").replace(")", "\\)")}) Tj ET"
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents ${4 + 2 * i} 0 R /Resources << /Font << /F1 ${3 + 2 * n} 0 R >> >> >>"
        objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
    }
    objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    val out = StringBuilder("%PDF-1.4\n")
    repeat(400) { out.append("% ").append("-".repeat(78)).append('\n') }
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

fun Route.lessonRoutes(ctx: StubContext) {
    val json = ctx.json
    val catalog = ctx.seed<Catalog>("catalog.json")
    val lessons = ctx.seed<LessonSeed>("lessons.json")
    val items = catalog.items.associateBy { it.id }
    val products = (catalog.courses + catalog.packages).map { json.decodeFromJsonElement<CourseData>(it) to json.decodeFromJsonElement<ProductLinks>(it) }
    val chapterNames = products.flatMap { it.second.chapters }.associate { it.id to it.title }
    val videos = (lessons.videos + lessons.solutions).associateBy { it.id }
    val notes = lessons.notes.associateBy { it.id }
    val pdfs = lessons.notes.associate { it.id to notePdf(it.pages) }
    // student id → ids of the items marked complete
    val completed = ConcurrentHashMap<String, MutableSet<String>>()
    val annotated = ConcurrentHashMap<String, ByteArray>()
    val annotatedSeq = AtomicLong()

    fun ApplicationCall.origin() = "http://${request.local.localAddress}:${request.local.localPort}/"
    suspend fun ApplicationCall.fail(status: HttpStatusCode, title: String, message: String) = respond(status, ErrorWrapper(status.value, title, message))

    fun course(item: ChapterItem) = products.firstOrNull { it.second.id == item.courseId }?.first
    fun canOpen(studentId: String, item: ChapterItem): Boolean {
        if (item.isFree == true) return true
        val owned = ctx.enrollments[studentId] ?: return false
        return item.courseId in owned || products.any { it.second.id in owned && item.courseId in it.second.courseIds }
    }

    fun videoDat(origin: String, seed: VideoSeed, title: String?, student: StudentRecord) = VideoContentData(
        videoId = seed.id, title = title, url = "${origin}media/${seed.id}/master.m3u8", type = "ss-mu-a",
        keyId = XorStringCodec.xorEncode(seed.key, student.id),
        name = student.name, phone = student.phone, email = student.email, studentId = student.id
    )

    /** The catalog item of the call's id when the student may open it as [type]; otherwise answers and gives null. */
    suspend fun ApplicationCall.openable(student: StudentRecord, id: String, type: String): ChapterItem? {
        val item = items[id]?.takeIf { it.itemType == type }
        if (item == null) fail(HttpStatusCode.NotFound, "Not found", "There is no such lesson.")
        else if (!canOpen(student.id, item)) fail(HttpStatusCode.Forbidden, "Locked", "Enroll in this course to open this lesson.")
        else return item
        return null
    }

    post("v1/app/content/video") {
        val student = with(ctx) { call.student() } ?: return@post
        val request = call.receive<VideoRequest>()
        val item = call.openable(student, request.id, "video") ?: return@post
        val seed = videos[item.id] ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "This video has no stream yet.")
        val course = course(item)
        call.respond(VideoRes(
            statusCode = 200, message = "OK", data = videoDat(call.origin(), seed, item.title, student),
            dataInfo = VideoInfo(
                src = 1, title = item.title, desc = item.description, type = "video", dur = item.duration?.toInt(), free = item.isFree,
                cId = item.courseId, cName = course?.title, chId = item.chapterId, chName = chapterNames[item.chapterId], ord = item.order,
                dl = true, cap = true, inst = course?.instructor, instId = products.firstOrNull { it.second.id == item.courseId }?.second?.instructorId,
                chapters = seed.chapters
            ),
            isCompleted = item.id in completed[student.id].orEmpty()
        ))
    }

    post("v1/app/content/solution-video") {
        val student = with(ctx) { call.student() } ?: return@post
        val request = call.receive<VideoRequest>()
        val seed = lessons.solutions.firstOrNull { it.id == request.id }
            ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "This question has no solution video.")
        call.respond(VideoRes(statusCode = 200, message = "OK", data = videoDat(call.origin(), seed, seed.title, student),
            dataInfo = VideoInfo(title = seed.title, type = "video", chapters = seed.chapters)))
    }

    post("v1/app/content/note") {
        val student = with(ctx) { call.student() } ?: return@post
        val request = call.receive<NoteRequest>()
        val item = call.openable(student, request.id, "pdf") ?: return@post
        val note = notes[item.id] ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "This note has no file yet.")
        val course = course(item)
        call.respond(NoteRes(
            statusCode = 200, message = "OK",
            data = NoteContentData(b = note.id, r = item.title, tertiaryText = "${call.origin()}files/notes/${note.id}.pdf",
                sixthText = XorStringCodec.xorEncode(note.password, student.id)),
            dataInfo = NoteInfo(title = item.title, desc = item.description, type = "pdf", free = item.isFree, cId = item.courseId,
                cName = course?.title, chId = item.chapterId, chName = chapterNames[item.chapterId], dl = true, inst = course?.instructor),
            chapters = note.chapters
        ))
    }

    post("v1/app/course/items/{itemId}/complete") {
        val student = with(ctx) { call.student() } ?: return@post
        val item = items[call.parameters["itemId"]] ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "There is no such lesson.")
        val added = completed.getOrPut(student.id) { ConcurrentHashMap.newKeySet() }.add(item.id!!)
        call.respond(CompleteLessonResponse(success = true, alreadyDone = !added, message = "Marked as complete"))
    }

    post("v1/app/course/items/{itemId}/uncomplete") {
        val student = with(ctx) { call.student() } ?: return@post
        val item = items[call.parameters["itemId"]] ?: return@post call.fail(HttpStatusCode.NotFound, "Not found", "There is no such lesson.")
        val removed = completed[student.id]?.remove(item.id) == true
        call.respond(CompleteLessonResponse(success = true, alreadyDone = !removed, message = "Marked as not complete"))
    }

    get("media/{id}/master.m3u8") {
        if (call.parameters["id"] !in videos) return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such stream.")
        call.respondText(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360p.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720p.m3u8\n",
            ContentType.parse("application/vnd.apple.mpegurl")
        )
    }

    get("media/{id}/{variant}.m3u8") {
        val seed = videos[call.parameters["id"]] ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such stream.")
        call.respondText(
            "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"${call.origin()}media/${seed.id}/key?p=${seed.id}\"\n" +
                "#EXTINF:10.0,\n${call.parameters["variant"]}-0.ts\n#EXT-X-ENDLIST\n",
            ContentType.parse("application/vnd.apple.mpegurl")
        )
    }

    get("media/{id}/key") {
        val seed = videos[call.parameters["id"]]?.takeIf { call.request.queryParameters["p"] == it.id }
            ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such key.")
        call.respondBytes(seed.key.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), ContentType.Application.OctetStream)
    }

    get("files/notes/{file}") {
        val pdf = pdfs[call.parameters["file"]!!.removeSuffix(".pdf")] ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such file.")
        call.respondBytes(pdf, ContentType.Application.Pdf)
    }

    post("api/v1/annotations/upload") {
        with(ctx) { call.student() } ?: return@post
        var remarks: String? = null
        var pdf: ByteArray? = null
        call.receiveMultipart().forEachPart { part ->
            when (part) {
                is PartData.FormItem -> if (part.name == "remarks") remarks = part.value
                is PartData.FileItem -> if (part.name == "file") pdf = part.provider().readRemaining().readByteArray()
                else -> {}
            }
            part.dispose()
        }
        val bytes = pdf?.takeIf { it.isNotEmpty() } ?: return@post call.fail(HttpStatusCode.BadRequest, "Invalid input", "No PDF was sent.")
        if (remarks.isNullOrBlank()) return@post call.fail(HttpStatusCode.BadRequest, "Invalid input", "Remarks are required.")
        val id = "annotated-${annotatedSeq.incrementAndGet()}"
        annotated[id] = bytes
        call.response.header(HttpHeaders.Location, "${call.origin()}files/annotations/$id.pdf")
        call.respond(HttpStatusCode.Created, "")
    }

    get("files/annotations/{file}") {
        val pdf = annotated[call.parameters["file"]!!.removeSuffix(".pdf")] ?: return@get call.fail(HttpStatusCode.NotFound, "Not found", "No such file.")
        call.respondBytes(pdf, ContentType.Application.Pdf)
    }
}
