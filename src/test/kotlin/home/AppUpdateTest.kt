/*
 * Runs AppUpdateViewModel under a faked os.name, so it reads the test server's update entry for
 * that platform. It then checks whether the offered update can be dismissed.
 */
package home

import app.update.AppUpdateViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.home

/** The update check as a desktop build runs it (version 16.5.0) against the stand-in's versions. */
class AppUpdateTest {
    @Test
    fun aNewerVersionIsOfferedAndCanBeDismissed() {
        val vm = onOs("Mac OS X") { TestApp.koin.get<AppUpdateViewModel>() }
        await("update") { vm.uiState.value.info != null }
        val info = vm.uiState.value.info!!
        assertEquals("16.6.0", info.latestVersion)
        assertEquals(false, info.isCompulsory)
        vm.dismissUpdate()
        assertNull(vm.uiState.value.info)
        // stop cancels viewModelScope, so the view model's polling does not outlive the test.
        vm.stop()
    }

    @Test
    fun anUpdateBelowTheMinimumVersionIsCompulsoryAndStays() {
        val updates = TestApp.server.ctx.home.updates
        val before = updates.getValue("windows")
        // The windows entry is replaced with one that the check below expects to be compulsory;
        // the original entry is restored in finally.
        updates["windows"] = stubs.UpdateSeed("17.0.0", 0, "17.0.0", 0, title = "Required update")
        try {
            val vm = onOs("Windows 11") { TestApp.koin.get<AppUpdateViewModel>() }
            await("update") { vm.uiState.value.info != null }
            assertTrue(vm.uiState.value.info!!.isCompulsory)
            // dismissUpdate leaves a compulsory offer in place.
            vm.dismissUpdate()
            assertNotNull(vm.uiState.value.info)
            vm.stop()
        } finally {
            updates["windows"] = before
        }
    }
}
