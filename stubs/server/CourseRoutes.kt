/*
 * Stand-in for the course platform's catalog, library, bookmark and comment endpoints: the catalog
 * (stubs/data/catalog.json) is read once; enrollments (StubContext.enrollments), bookmarks and
 * comments live in memory. Pages use the offset of the next item as the cursor.
 */
package stubs

import com.selvario.models.BookmarkItem
import com.selvario.models.BookmarkListResponse
import com.selvario.models.BookmarkSingleResponse
import com.selvario.models.AddBookmarkRequest
import com.selvario.models.CategoryCourseResponseWrapper
import com.selvario.models.ChapterData
import com.selvario.models.ChapterItem
import com.selvario.models.ChapterItemsResponse
import com.selvario.models.ChaptersWrapper
import com.selvario.models.Comment
import com.selvario.models.CommentActionRequest
import com.selvario.models.CommentActionResponse
import com.selvario.models.CommentPageData
import com.selvario.models.CommentResponse
import com.selvario.models.CourseData
import com.selvario.models.CourseDetailContent
import com.selvario.models.CourseDetailContentWrapper
import com.selvario.models.CourseResponseWrapper
import com.selvario.models.EditBookmarkRequest
import com.selvario.models.EnrollmentAccess
import com.selvario.models.EnrollmentContent
import com.selvario.models.EnrollmentItem
import com.selvario.models.EnrollmentResponseWrapper
import com.selvario.models.ErrorWrapper
import com.selvario.models.FaqItem
import com.selvario.models.FaqWrapper
import com.selvario.models.InstructorCourseItem
import com.selvario.models.InstructorInfo
import com.selvario.models.InstructorScreenResponse
import com.selvario.models.InstructorScreenResponseWrapper
import com.selvario.models.InstructorWrapper
import com.selvario.models.PostCommentRequest
import com.selvario.models.PostCommentResponse
import com.selvario.models.PricingWrapper
import com.selvario.models.RepliesPageData
import com.selvario.models.RepliesRequest
import com.selvario.models.RepliesResponse
import com.selvario.models.SubcategoryItem
import com.selvario.models.SubcategoryResponseWrapper
import com.selvario.models.TitleWrapper
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

/** catalog.json: each course or package entry is a CourseData with the links below beside it. */
@Serializable
class Catalog(
    val categories: List<CatalogCategory> = emptyList(),
    val sections: List<CatalogSection> = emptyList(),
    val courses: List<JsonObject> = emptyList(),
    val packages: List<JsonObject> = emptyList(),
    val items: List<ChapterItem> = emptyList(),
    val instructors: List<JsonObject> = emptyList(),
    val pricingPlans: List<JsonObject> = emptyList()
)

@Serializable
class CatalogCategory(val id: String, val name: String, val subcategories: List<SubcategoryItem> = emptyList())

@Serializable
class CatalogSection(val id: String, val title: String, val courseIds: List<String> = emptyList())

/** The keys of a course or package entry that CourseData does not hold. */
@Serializable
class ProductLinks(
    @SerialName("_id") val id: String,
    val categoryId: String? = null,
    val subCategoryId: String? = null,
    val subCategoryIdLowerLevel: String? = null,
    val instructorId: String? = null,
    val courseIds: List<String> = emptyList(),
    val chapters: List<ChapterData> = emptyList(),
    val faqs: List<FaqItem> = emptyList()
)

class CatalogProduct(val card: CourseData, val links: ProductLinks)

private class CommentRecord(
    val comment: Comment,
    val itemId: String,
    val parentId: String?,
    val seq: Long,
    val likedBy: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    val dislikedBy: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    val reportedBy: MutableSet<String> = ConcurrentHashMap.newKeySet()
)

fun Route.courseRoutes(ctx: StubContext) {
    val json = ctx.json
    val catalog = ctx.seed<Catalog>("catalog.json")
    val products = (catalog.courses + catalog.packages).map {
        CatalogProduct(json.decodeFromJsonElement<CourseData>(it), json.decodeFromJsonElement<ProductLinks>(it))
    }.associateBy { it.links.id }
    val plans = catalog.pricingPlans.map { it["productId"]?.jsonPrimitive?.content to json.decodeFromJsonElement<PricingWrapper>(it) }
    val instructors = catalog.instructors.associate { it["id"]!!.jsonPrimitive.content to json.decodeFromJsonElement<InstructorScreenResponse>(it) }
    // student id → item id → bookmarks
    val bookmarks = ConcurrentHashMap<String, ConcurrentHashMap<String, MutableList<BookmarkItem>>>()
    val comments = ConcurrentHashMap<String, CommentRecord>()
    val commentSeq = AtomicLong()

    fun ApplicationCall.studentIdOrNull(): String? =
        request.headers["Authorization"]?.removePrefix("Bearer")?.trim()?.let { ctx.tokens[it] }

    fun enrolledIn(studentId: String?, productId: String): Boolean {
        val owned = studentId?.let { ctx.enrollments[it] } ?: return false
        return productId in owned || products.values.any { it.links.id in owned && productId in it.links.courseIds }
    }

    /** One page of [all] from the cursor (an offset), with the cursor of the next page. */
    fun <T> page(all: List<T>, cursor: String?, limit: Int?): Triple<List<T>, Boolean, String?> {
        val from = cursor?.toIntOrNull() ?: 0
        val to = minOf(all.size, from + (limit ?: all.size))
        val hasNext = to < all.size
        return Triple(all.subList(minOf(from, to), to), hasNext, if (hasNext) to.toString() else null)
    }

    suspend fun ApplicationCall.notFound(what: String) =
        respond(HttpStatusCode.NotFound, ErrorWrapper(404, "Not found", "No $what with this id."))

    get("v1/app/category/{id}/subcategories") {
        val category = catalog.categories.find { it.id == call.parameters["id"] } ?: return@get call.notFound("category")
        call.respond(SubcategoryResponseWrapper(data = category.subcategories))
    }

    get("v1/app/category/{id}/content") {
        val id = call.parameters["id"]
        val sub = call.request.queryParameters["subCategoryId"]
        val lower = call.request.queryParameters["subCategoryIdLowerLevel"]
        val matching = catalog.courses.mapNotNull { products[it["_id"]!!.jsonPrimitive.content] }.filter {
            it.links.categoryId == id && (sub == null || it.links.subCategoryId == sub) &&
                (lower == null || it.links.subCategoryIdLowerLevel == lower)
        }.map { it.card }
        val (items, hasNext, next) = page(matching, call.request.queryParameters["cursor"], call.request.queryParameters["limit"]?.toIntOrNull())
        call.respond(CategoryCourseResponseWrapper(hasNextPage = hasNext, nextCursor = next, data = items))
    }

    get("v1/app/section/{id}") {
        val section = catalog.sections.find { it.id == call.parameters["id"] } ?: return@get call.notFound("section")
        val cards = section.courseIds.mapNotNull { products[it]?.card }
        val (items, hasNext, next) = page(cards, call.request.queryParameters["cursor"], call.request.queryParameters["limit"]?.toIntOrNull())
        call.respond(CourseResponseWrapper(courses = items, hasNextPage = hasNext, nextCursor = next))
    }

    suspend fun ApplicationCall.detail(type: String) {
        val studentId = with(ctx) { student() }?.id ?: return
        val product = products[parameters["id"]]?.takeIf { it.card.type == type } ?: return notFound(type.lowercase())
        val card = product.card
        val purchased = enrolledIn(studentId, card.id!!)
        val instructor = product.links.instructorId?.let { id -> InstructorWrapper(id = id, title = card.instructor) }
        val sections = listOfNotNull(
            CourseDetailContent(type = "TITLE", order = 1, titleWrapper = TitleWrapper(title = card.title, subtitle = card.shortDescription, isPurchased = purchased)),
            instructor?.let { CourseDetailContent(type = "INSTRUCTOR_DETAIL", order = 2, instructorWrapper = it) },
            CourseDetailContent(type = "PRICING", order = 3, pricingWrapper = plans.filter { it.first == card.id }.map { it.second }),
            product.links.chapters.takeIf { it.isNotEmpty() }?.let {
                CourseDetailContent(type = "CHAPTERS", order = 4, chaptersWrapper = ChaptersWrapper(chapters = it))
            },
            product.links.courseIds.takeIf { it.isNotEmpty() }?.let { ids ->
                CourseDetailContent(type = "COURSES_LIST", order = 5, coursesListWrapper = CourseResponseWrapper(courses = ids.mapNotNull { products[it]?.card }))
            },
            product.links.faqs.takeIf { it.isNotEmpty() }?.let { CourseDetailContent(type = "FAQ", order = 6, faqWrapper = FaqWrapper(faqs = it)) }
        )
        respond(CourseDetailContentWrapper(success = true, isPurchased = purchased, data = sections))
    }
    get("v1/app/course/{id}/detail") { call.detail("COURSE") }
    get("v1/app/package/{id}/detail") { call.detail("PACKAGE") }

    get("v1/app/course/{courseId}/chapters/{chapterId}/items/{enrolled}") {
        val studentId = with(ctx) { call.student() }?.id ?: return@get
        val courseId = call.parameters["courseId"]!!
        if (courseId !in products) return@get call.notFound("course")
        val items = catalog.items.filter { it.courseId == courseId && it.chapterId == call.parameters["chapterId"] }.sortedBy { it.order }
        call.respond(ChapterItemsResponse(success = true, count = items.size, isPurchased = enrolledIn(studentId, courseId), data = items))
    }

    get("v1/instructor/details") {
        val id = call.request.queryParameters["instructorId"]
        val screen = instructors[id] ?: return@get call.notFound("instructor")
        val studentId = call.studentIdOrNull()
        val courses = products.values.filter { it.links.instructorId == id }.map { p ->
            val c = p.card
            InstructorCourseItem(
                id = c.id, title = c.title, caption = c.shortDescription, thumbnail = c.image, listPrice = c.listPrice,
                discountedPrice = c.discountedPrice, currency = c.currency, isFree = c.planType == "FREE",
                isPurchased = enrolledIn(studentId, c.id!!), totalVideos = catalog.items.count { it.courseId == c.id && it.itemType == "video" }
            )
        }
        call.respond(InstructorScreenResponseWrapper(success = true, data = screen.copy(courses = courses)))
    }

    get("v1/app/enrollments/my-purchases") {
        val studentId = with(ctx) { call.student() }?.id ?: return@get
        val q = call.request.queryParameters
        val type = when (q["filter"]) { "courses" -> "COURSE"; "packages" -> "PACKAGE"; else -> null }
        val owned = ctx.enrollments[studentId].orEmpty().toList().sorted().mapNotNull { products[it] }
            .filter { type == null || it.card.type == type }
            .map { p ->
                EnrollmentItem(
                    enrollmentId = "$studentId:${p.links.id}", type = p.card.type, itemId = p.links.id,
                    access = EnrollmentAccess(status = "active", isAccessValid = true),
                    content = EnrollmentContent(
                        id = p.links.id, title = p.card.title, image = p.card.image,
                        totalCourses = p.links.courseIds.size.takeIf { p.card.type == "PACKAGE" },
                        instructors = p.card.instructor?.let { listOf(InstructorInfo(p.links.instructorId, it)) }
                    )
                )
            }
            .filter { item -> q["status"] == null || item.access?.accessStatus?.label == q["status"] }
        val (items, hasNext, next) = page(owned, q["cursor"], q["limit"]?.toIntOrNull())
        call.respond(EnrollmentResponseWrapper(success = true, hasNextPage = hasNext, nextCursor = next, count = owned.size, data = items))
    }

    // ── Bookmarks of one item, per student ──
    fun itemBookmarks(studentId: String, itemId: String) =
        bookmarks.getOrPut(studentId) { ConcurrentHashMap() }.getOrPut(itemId) { mutableListOf() }

    get("v1/app/course/items/{itemId}/bookmarks") {
        val studentId = with(ctx) { call.student() }?.id ?: return@get
        val list = synchronized(bookmarks) { itemBookmarks(studentId, call.parameters["itemId"]!!).toList() }
        call.respond(BookmarkListResponse(success = true, count = list.size, data = list))
    }
    post("v1/app/course/items/{itemId}/bookmarks") {
        val studentId = with(ctx) { call.student() }?.id ?: return@post
        val body = call.receive<AddBookmarkRequest>()
        val item = BookmarkItem(UUID.randomUUID().toString(), body.timestamp, body.note, Instant.now().toString())
        synchronized(bookmarks) { itemBookmarks(studentId, call.parameters["itemId"]!!).add(item) }
        call.respond(HttpStatusCode.Created, BookmarkSingleResponse(true, "Bookmark added", item))
    }
    put("v1/app/course/items/{itemId}/bookmarks/{bookmarkId}") {
        val studentId = with(ctx) { call.student() }?.id ?: return@put
        val body = call.receive<EditBookmarkRequest>()
        val updated = synchronized(bookmarks) {
            val list = itemBookmarks(studentId, call.parameters["itemId"]!!)
            val i = list.indexOfFirst { it.id == call.parameters["bookmarkId"] }
            if (i < 0) null else list[i].copy(note = body.note ?: list[i].note, timestamp = body.timestamp ?: list[i].timestamp).also { list[i] = it }
        } ?: return@put call.notFound("bookmark")
        call.respond(BookmarkSingleResponse(true, "Bookmark updated", updated))
    }
    delete("v1/app/course/items/{itemId}/bookmarks/{bookmarkId}") {
        val studentId = with(ctx) { call.student() }?.id ?: return@delete
        val removed = synchronized(bookmarks) {
            val list = itemBookmarks(studentId, call.parameters["itemId"]!!)
            list.find { it.id == call.parameters["bookmarkId"] }?.also { list.remove(it) }
        } ?: return@delete call.notFound("bookmark")
        call.respond(BookmarkSingleResponse(true, "Bookmark deleted", removed))
    }

    // ── Comments: counts and the student's own like or dislike are computed per request ──
    fun CommentRecord.view(studentId: String): Comment = comment.copy(
        likes = likedBy.size, dislikes = dislikedBy.size, userLiked = studentId in likedBy, userDisliked = studentId in dislikedBy,
        replyCount = comments.values.count { it.parentId == comment.id }
    )

    // The app reads its comments list from a fixed address (comments.url): one document, the same
    // for every item, page and sort, that holds every top-level comment, newest first.
    get("comments") {
        val studentId = call.studentIdOrNull() ?: ""
        val top = comments.values.filter { it.parentId == null }.sortedByDescending { it.seq }
        call.respond(CommentResponse(200, "OK", CommentPageData(top.map { it.view(studentId) }, top.size, 1, false)))
    }
    post("api/v1/comments/post") {
        val student = with(ctx) { call.student() } ?: return@post
        val req = call.receive<PostCommentRequest>()
        if (req.text.isBlank()) return@post call.respond(HttpStatusCode.BadRequest, ErrorWrapper(400, "Empty comment", "Write something first."))
        if (req.parentId != null && !comments.containsKey(req.parentId)) return@post call.notFound("comment")
        val comment = Comment(UUID.randomUUID().toString(), req.text, student.id, student.name, createdAt = Instant.now().toString())
        comments[comment.id] = CommentRecord(comment, req.itemId, req.parentId, commentSeq.incrementAndGet())
        call.respond(HttpStatusCode.Created, PostCommentResponse(201, "Comment posted", comment))
    }
    post("api/v1/comments/action") {
        val studentId = with(ctx) { call.student() }?.id ?: return@post
        val req = call.receive<CommentActionRequest>()
        val record = comments[req.commentId] ?: return@post call.notFound("comment")
        when (req.action) {
            "like" -> if (!record.likedBy.remove(studentId)) { record.likedBy.add(studentId); record.dislikedBy.remove(studentId) }
            "dislike" -> if (!record.dislikedBy.remove(studentId)) { record.dislikedBy.add(studentId); record.likedBy.remove(studentId) }
            "report" -> record.reportedBy.add(studentId)
            else -> return@post call.respond(HttpStatusCode.BadRequest, ErrorWrapper(400, "Unknown action", "No action ${req.action}."))
        }
        call.respond(CommentActionResponse(200, "OK"))
    }
    post("api/v1/comments/replies") {
        val studentId = with(ctx) { call.student() }?.id ?: return@post
        val req = call.receive<RepliesRequest>()
        val replies = comments.values.filter { it.parentId == req.commentId }.sortedBy { it.seq }
        val (items, hasNext, _) = page(replies, ((req.page - 1) * req.limit).toString(), req.limit)
        call.respond(RepliesResponse(200, "OK", RepliesPageData(items.map { it.view(studentId) }, replies.size, hasNext)))
    }
}
