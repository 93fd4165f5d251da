/*
 * Drives the notification list and its detail sheet, both taken from the shared Koin container,
 * against the test server, and checks the server's per-student read set along the way. signIn
 * returns the id that readNotifications is keyed by. The list model pages and marks items read,
 * while the sheet model holds the opened notification and the unread count, so every markAsRead
 * must show in both. An open selection blocks further opens until clearSelection is called. stop
 * closes the list model at the end.
 */
package home

import app.notifications.NotificationSheetViewModel
import app.notifications.NotificationViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.home

/** The notifications inbox: first page, the next page, opening one, closing it and opening another, marking all read. */
class NotificationTest {
    @Test
    fun pagesOpensAndMarksAllRead() {
        val student = signIn()
        val vm = TestApp.koin.get<NotificationViewModel>()
        val sheet = TestApp.koin.get<NotificationSheetViewModel>()
        // Both models load separately, so both are awaited. Seven unread against a first page of
        // five means the server starts with every notification unread, and the list is ordered
        // newest id first.
        await("first page") { vm.state.value.hasLoaded && sheet.unreadCount.value == 7 }
        assertEquals(listOf("n-7", "n-6", "n-5", "n-4", "n-3"), vm.state.value.items.map { it.id })

        vm.loadMore()
        await("second page") { vm.state.value.items.size == 7 }
        // Five items plus two and then a null cursor means the list is complete.
        assertNull(vm.state.value.nextCursor)

        vm.markAsRead(vm.state.value.items.single { it.id == "n-5" })
        await("opened") { sheet.selectedNotification.value != null }
        assertEquals("Holiday", sheet.selectedNotification.value!!.title)
        assertEquals(6, sheet.unreadCount.value)
        assertEquals<Set<String>?>(setOf("n-5"), TestApp.server.ctx.home.readNotifications[student])

        // While one is open another tap does nothing; closing its sheet lets the next one open.
        vm.markAsRead(vm.state.value.items.single { it.id == "n-4" })
        assertEquals(6, sheet.unreadCount.value)
        sheet.clearSelection()
        vm.markAsRead(vm.state.value.items.single { it.id == "n-4" })
        await("second opened") { sheet.selectedNotification.value?.title == "Mock test" }
        assertEquals(5, sheet.unreadCount.value)
        assertEquals<Set<String>?>(setOf("n-5", "n-4"), TestApp.server.ctx.home.readNotifications[student])

        vm.markAllAsRead()
        await("all read") { TestApp.server.ctx.home.readNotifications[student]!!.size == 7 }
        vm.refresh()
        // After markAllAsRead the list is refreshed, so the isRead flags checked below are read
        // back from the server.
        await("refreshed") { !vm.state.value.isRefreshing && vm.state.value.countUnread() == 0 }
        assertTrue(vm.state.value.items.all { it.isRead })
        assertEquals(0, sheet.unreadCount.value)
        vm.stop()
    }
}
