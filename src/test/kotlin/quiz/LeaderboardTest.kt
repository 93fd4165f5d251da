/*
 * Checks the leaderboard view model against the test server: ranking by score and then by time,
 * paging with loadMore, and a refresh while the next page is still pending. hold and release on
 * the server context delay the answers to requests that match a path prefix, which lets the second
 * test choose the order in which pages arrive.
 */
package quiz

import TestApp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import leaderboard.LeaderboardViewModel

/** The leaderboard: ranked by score, then by time, one page at a time. */
class LeaderboardTest {
    @Test
    fun aFastFullScoreRanksFirstAndTheNextPageMergesIn() {
        val me = signInEnrolled("Top Student")
        takeTest("it-mech-quiz", mapOf(1 to listOf("a"), 2 to listOf("a", "c"), 3 to listOf("Newton"), 4 to listOf("a")))
        val vm = viewModelFor<LeaderboardViewModel>("testId" to "it-mech-quiz", "title" to "Motion quiz")
        await("the first page") { vm.state.value.entries.items.isNotEmpty() }
        assertEquals(16, vm.state.value.entries.items.size)
        assertEquals(me, vm.state.value.myRank?.studentId)
        // The signed-in student ranks first with a score of 16.
        assertEquals(1 to 16, vm.state.value.myRank!!.rank to vm.state.value.myRank!!.score)

        vm.loadMore()
        await("the next page") { !vm.state.value.entries.isPaginating && !vm.state.value.entries.hasNextPage }
        val entries = vm.state.value.entries.items
        assertEquals(vm.state.value.totalStudents, entries.size)
        assertEquals(entries.size, entries.map { it.attemptId }.distinct().size)
        // Ranks run from 1 to n without gaps. Each neighbouring pair has a higher score first, or
        // an equal score with no longer time.
        assertEquals((1..entries.size).toList(), entries.map { it.rank })
        assertTrue(entries.zipWithNext().all { (a, b) -> a.score!! > b.score!! || (a.score == b.score && a.timeTaken!! <= b.timeTaken!!) })
        vm.stop()
    }

    @Test
    fun aRefreshDropsTheNextPageStillLoading() {
        signInEnrolled()
        val ctx = TestApp.server.ctx
        val vm = viewModelFor<LeaderboardViewModel>("testId" to "it-mech-quiz", "title" to "Motion quiz")
        await("the first page") { vm.state.value.entries.items.isNotEmpty() }
        assertTrue(vm.state.value.entries.hasNextPage)
        // The next page is answered only after the refresh has its first page.
        ctx.hold("leaderboard?cursor=")
        try {
            vm.loadMore()
            // The refresh starts while loadMore's request is held, and the held page is released
            // only after the fresh first page shows.
            vm.loadLeaderboard()
            await("the refreshed first page") { !vm.state.value.entries.isLoading && vm.state.value.entries.items.isNotEmpty() }
        } finally {
            ctx.release("leaderboard?cursor=")
        }
        // The pause lets the released next page arrive. Sixteen items with more pages still left
        // means that late answer was dropped.
        Thread.sleep(500)
        assertEquals(16, vm.state.value.entries.items.size)
        assertTrue(vm.state.value.entries.hasNextPage)
        vm.stop()
    }
}
