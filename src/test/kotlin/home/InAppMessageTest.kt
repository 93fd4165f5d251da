/*
 * Checks that under a desktop os.name the in-app message view model fetches no messages and shows
 * none. It still sends the shown and dismissed events from the UI to the server.
 */
package home

import app.inapp.InAppMessageRegistry
import app.inapp.InAppMessageViewModel
import com.selvario.models.InAppMessage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import stubs.home

/** In-app messages on desktop: nothing is fetched, but what the UI reports still reaches the server. */
class InAppMessageTest {
    @Test
    fun onDesktopNothingIsFetchedAndEventsAreStillReported() {
        val student = signIn()
        val vm = onOs("Windows 11") { TestApp.koin.get<InAppMessageViewModel>() }
        val message = InAppMessage(id = "iam-1")
        vm.recordShown(message)
        // The same message is recorded as shown twice, yet the server ends with one "shown" and
        // one "dismissed".
        vm.recordShown(message)
        vm.dismiss(message)
        val events = TestApp.server.ctx.home.inAppEvents
        await("events") { events[student]?.get("iam-1")?.size == 2 }
        // The extra half second gives a late duplicate event time to arrive after the count first
        // reaches two.
        Thread.sleep(500)
        assertEquals(listOf("dismissed", "shown"), events[student]!!["iam-1"]!!.sorted())
        assertFalse(InAppMessageRegistry.started)
        assertNull(vm.state.value.current)
        vm.stop()
    }
}
