/*
 * Stand-in for the platform's analytics intake: POST v1/events/track/batch takes the signed-in
 * student's queued events (BatchTrackEventRequest) and stores each batch it receives in memory.
 */
package stubs

import com.selvario.models.BatchTrackEventRequest
import com.selvario.models.TrackEventRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay

/** One batch as the stand-in received it, with the student who sent it. */
class ReceivedEventBatch(val studentId: String, val events: List<TrackEventRequest>)

private val receivedBatches = ConcurrentHashMap<StubContext, CopyOnWriteArrayList<ReceivedEventBatch>>()

/** The event batches this server has received, oldest first. */
val StubContext.eventBatches: List<ReceivedEventBatch>
    get() = receivedBatches.getOrPut(this) { CopyOnWriteArrayList() }

private val answerDelays = ConcurrentHashMap<StubContext, Long>()

/** How long the stand-in keeps a received batch before it answers, as a slow network would; 0 unless a test sets it. */
var StubContext.batchAnswerDelayMs: Long
    get() = answerDelays[this] ?: 0
    set(value) { answerDelays[this] = value }

fun Route.analyticsRoutes(ctx: StubContext) {
    post("v1/events/track/batch") {
        val student = with(ctx) { call.student() } ?: return@post
        val batch = call.receive<BatchTrackEventRequest>()
        receivedBatches.getOrPut(ctx) { CopyOnWriteArrayList() }.add(ReceivedEventBatch(student.id, batch.events))
        println("[stand-in analytics] batch of ${batch.events.size} from ${student.id}: ${batch.events.joinToString { it.eventType }}")
        delay(ctx.batchAnswerDelayMs)
        call.respond(mapOf("received" to batch.events.size))
    }
}
