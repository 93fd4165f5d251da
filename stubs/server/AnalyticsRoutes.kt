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

/** One batch as the stand-in received it, with the student who sent it. */
class ReceivedEventBatch(val studentId: String, val events: List<TrackEventRequest>)

private val receivedBatches = ConcurrentHashMap<StubContext, CopyOnWriteArrayList<ReceivedEventBatch>>()

/** The event batches this server has received, oldest first. */
val StubContext.eventBatches: List<ReceivedEventBatch>
    get() = receivedBatches.getOrPut(this) { CopyOnWriteArrayList() }

fun Route.analyticsRoutes(ctx: StubContext) {
    post("v1/events/track/batch") {
        val student = with(ctx) { call.student() } ?: return@post
        val batch = call.receive<BatchTrackEventRequest>()
        receivedBatches.getOrPut(ctx) { CopyOnWriteArrayList() }.add(ReceivedEventBatch(student.id, batch.events))
        println("[stand-in analytics] batch of ${batch.events.size} from ${student.id}: ${batch.events.joinToString { it.eventType }}")
        call.respond(mapOf("received" to batch.events.size))
    }
}
