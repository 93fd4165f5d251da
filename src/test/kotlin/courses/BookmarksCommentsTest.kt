/*
 * Drives BookmarkViewModel and CommentsViewModel against the test server, reading their state
 * flows with await and using fixed delays only where no state change marks the point. The bookmark
 * tests cover adding, editing, deleting and ordering, the cached list shown when the server
 * refuses, and a late answer for a previous item being dropped. The comment tests cover posting
 * and replying, a reply joining a thread that was never opened, and like and dislike counts that
 * start from the server's totals. Each test signs in under its own student id before touching
 * either view model.
 */
package courses

import TestApp
import app.auth.AuthStore
import app.bookmarks.BookmarkViewModel
import app.bookmarks.CommentsViewModel
import app.bookmarks.ReaderTab
import app.data.CacheStore
import app.network3.BookmarkRepository
import app.network3.CommentApiClient
import app.result.ApiResult
import app.storage2.KeyValueStore
import com.selvario.models.CommentActionRequest
import com.selvario.models.PostCommentRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class BookmarksCommentsTest {

    @Test
    fun bookmarksAreListedAddedEditedAndDeleted() = runBlocking {
        signIn("stu-bookmarks")
        val vm = TestApp.koin.get<BookmarkViewModel>()
        vm.setItemId("it-mech-video")
        vm.setTab(ReaderTab.BOOKMARKS)
        // Waiting for the first load to finish makes the adds below start from a loaded, empty
        // list.
        vm.state.await { it.bookmarksLoaded && !it.isBookmarksLoading }
        vm.addBookmark(120, "Newton's second law")
        vm.state.await { it.bookmarks.size == 1 && !it.isSubmitting }
        // The surrounding spaces are trimmed, as the check on the first note shows.
        vm.addBookmark(30, "  Inertia  ")
        var state = vm.state.await { it.bookmarks.size == 2 && !it.isSubmitting }
        // Bookmarks are ordered by timestamp, not by the order they were added: 30 was added after
        // 120 but comes first.
        assertEquals(listOf(30, 120), state.bookmarks.map { it.bookmark.timestamp })
        assertEquals("Inertia", state.bookmarks[0].bookmark.note)

        val first = state.bookmarks[0].bookmark.id!!
        // The bookmark is selected before the update. The check below shows editingBookmark is
        // empty again once the update finishes.
        vm.selectItem(state.bookmarks[0])
        vm.updateBookmark(first, "Inertia, again")
        state = vm.state.await { it.bookmarks[0].bookmark.note == "Inertia, again" && !it.isSubmitting }
        assertNull(state.editingBookmark)
        vm.deleteBookmark(first)
        state = vm.state.await { it.bookmarks.size == 1 }
        assertEquals(120, state.bookmarks.single().bookmark.timestamp)

        // A fresh screen reads the same list back from the server.
        val again = TestApp.koin.get<BookmarkViewModel>()
        again.setItemId("it-mech-video")
        // switchTab on a new view model also starts the load. The list it reads holds only the
        // bookmark that survived the delete.
        again.switchTab(ReaderTab.BOOKMARKS)
        assertEquals(listOf("Newton's second law"), again.state.await { it.bookmarksLoaded }.bookmarks.map { it.bookmark.note })
    }

    @Test
    fun bookmarksFallBackToTheCachedCopyWhenTheServerRefuses() = runBlocking {
        signIn("stu-bookmark-cache")
        val vm = TestApp.koin.get<BookmarkViewModel>()
        vm.setItemId("it-waves-video")
        vm.addBookmark(45, "Echo")
        vm.state.await { it.bookmarks.size == 1 }
        // A reload after the add writes the list into CacheStore under "bmk_" plus the item id,
        // with a null student key. The loop polls for up to five seconds until the cached bytes
        // contain "Echo", because no state change reports that write.
        vm.loadBookmarks()
        val cache = TestApp.koin.get<CacheStore>()
        withTimeout(5_000) { while (cache.load("bmk_it-waves-video", null)?.decodeToString()?.contains("Echo") != true) delay(20) }

        // Signed out, the server answers 401: the last list read is shown, without an error.
        TestApp.koin.get<KeyValueStore>().save("token", null)
        // The token was just cleared, so the server answers 401. The finally calls
        // AuthStore.resetUnauthorized so the state that answer leaves in AuthStore does not carry
        // into later tests.
        try {
            val offline = TestApp.koin.get<BookmarkViewModel>()
            offline.setItemId("it-waves-video")
            offline.setTab(ReaderTab.BOOKMARKS)
            // Waiting for either outcome lets an unexpected error fail the assertions below
            // instead of running into the timeout.
            val state = offline.state.await { it.bookmarksLoaded || it.bookmarksError != null }
            assertEquals(listOf("Echo"), state.bookmarks.map { it.bookmark.note })
            assertNull(state.bookmarksError)

            // With no cached copy the server's error shows.
            offline.setItemId("it-mech-quiz")
            // it-mech-quiz was never cached, so the load has nothing to fall back on and shows the
            // message from the server's 401 body.
            offline.loadBookmarks()
            assertEquals("Please sign in again.", offline.state.await { it.bookmarksError != null }.bookmarksError)
        } finally {
            AuthStore.resetUnauthorized()
        }
    }

    @Test
    fun aBookmarkListAnsweredLateForThePreviousBookIsNotShownForTheNextOne() = runBlocking {
        signIn("stu-bookmark-switch")
        // The earlier book gets a bookmark through the repository, so a late answer for it would
        // not be an empty list.
        TestApp.koin.get<BookmarkRepository>().addBookmark("it-mech-notes", 10, "Earlier book")
        val path = "/v1/app/course/items/it-mech-notes/bookmarks"
        // Holding this path keeps the server from answering it-mech-notes until release, so its
        // load is still pending when the reader moves on.
        TestApp.server.ctx.hold(path)
        try {
            val vm = TestApp.koin.get<BookmarkViewModel>()
            vm.setItemId("it-mech-notes")
            vm.setTab(ReaderTab.BOOKMARKS)
            vm.state.await { it.isBookmarksLoading }
            // The second item has no bookmarks, and its load finishes while the first request is
            // still held.
            vm.setItemId("it-mech-essay")
            vm.setTab(ReaderTab.BOOKMARKS)
            vm.state.await { it.bookmarksLoaded && !it.isBookmarksLoading }
            TestApp.server.ctx.release(path)
            // The half-second wait gives the released answer time to arrive. The list must stay
            // empty, because that answer belongs to it-mech-notes.
            delay(500)
            assertEquals(emptyList(), vm.state.value.bookmarks)
        } finally {
            // The second release frees the path if an assertion failed before the release inside
            // the try.
            TestApp.server.ctx.release(path)
        }
    }

    @Test
    fun commentsPostReplyAndReadBack() = runBlocking {
        signIn("stu-comments")
        val vm = TestApp.koin.get<CommentsViewModel>()
        // The list is held until its load is seen, so the post below comes after the load.
        TestApp.server.ctx.hold("/comments")
        try {
            vm.setPostId("it-waves-video")
            // isLoading can be observed as true only while the comments request is held. After the
            // release the load completes, and the next wait sees it done.
            vm.stateFlow.await { it.isLoading }
        } finally {
            TestApp.server.ctx.release("/comments")
        }
        vm.stateFlow.await { !it.isLoading }
        vm.postComment("A question", null)
        // A new top-level comment appears at the head of the list once isPosting clears.
        var state = vm.stateFlow.await { !it.isPosting && it.comments.firstOrNull()?.comment?.text == "A question" }
        val parent = state.comments.first().comment.id
        vm.postComment("An answer", parent)
        state = vm.stateFlow.await { !it.isPosting && it.comments.first().replies.isNotEmpty() }
        // Posting the reply raises the parent's replyCount to 1.
        assertEquals(1, state.comments.first().comment.replyCount)

        // The list is read back from the fixed address (newest first, one page); replies when a
        // thread is opened.
        val fresh = TestApp.koin.get<CommentsViewModel>()
        fresh.setPostId("it-waves-video")
        // Waiting for the parent id to be first shows that the new comment heads the list as read
        // back from the server.
        state = fresh.stateFlow.await { !it.isLoading && it.comments.firstOrNull()?.comment?.id == parent }
        assertEquals(false, state.hasMore)
        // Replies are not part of the list load. Toggling the thread fetches them, and the wait is
        // for isExpanded.
        fresh.toggleReplies(parent)
        val thread = fresh.stateFlow.await { it.comments.firstOrNull()?.isExpanded == true }.comments.first()
        assertEquals(listOf("An answer"), thread.replies.map { it.comment.text })
    }

    @Test
    fun aReplyToAThreadNeverOpenedJoinsTheRepliesAlreadyThere() = runBlocking {
        val api = TestApp.koin.get<CommentApiClient>()
        signIn("stu-thread-1")
        // Posting straight through CommentApiClient as a different student sets up a thread with
        // one reply that the viewing student never opens.
        val parent = (api.postComment(PostCommentRequest("it-mech-essay", "Is the essay graded?")) as ApiResult.SuccessResult).data!!.data!!.id
        api.postComment(PostCommentRequest("it-mech-essay", "Yes, by hand.", parent))

        signIn("stu-thread-2")
        val vm = TestApp.koin.get<CommentsViewModel>()
        vm.setPostId("it-mech-essay")
        vm.stateFlow.await { s -> s.comments.any { it.comment.id == parent } }
        // The reply is posted without toggleReplies. The replies list and the count can reach 2
        // only if the server's earlier reply is picked up too.
        vm.postComment("Thanks!", parent)
        val thread = vm.stateFlow.await { s -> !s.isPosting && s.comments.single { it.comment.id == parent }.replies.size == 2 }
            .comments.single { it.comment.id == parent }
        // The earlier reply comes first, and the new one is appended after it.
        assertEquals(listOf("Yes, by hand.", "Thanks!"), thread.replies.map { it.comment.text })
        assertEquals(2, thread.comment.replyCount)
    }

    @Test
    fun likeAndDislikeCountsStartFromTheServersCounts() = runBlocking {
        val api = TestApp.koin.get<CommentApiClient>()
        signIn("stu-likes-1")
        val id = (api.postComment(PostCommentRequest("it-mech-quiz", "Hard quiz")) as ApiResult.SuccessResult).data!!.data!!.id
        // stu-likes-1 likes. stu-likes-2 likes and then dislikes, which replaces that like, so the
        // server holds one like and one dislike, as the first check shows.
        api.performCommentAction(CommentActionRequest(id, "like"))
        signIn("stu-likes-2")
        api.performCommentAction(CommentActionRequest(id, "like"))
        api.performCommentAction(CommentActionRequest(id, "dislike"))

        signIn("stu-likes-3")
        val vm = TestApp.koin.get<CommentsViewModel>()
        vm.setPostId("it-mech-quiz")
        var item = vm.stateFlow.await { it.comments.isNotEmpty() }.comments.single { it.comment.id == id }
        assertEquals(1 to 1, item.likeCount to item.dislikeCount)

        // The three toggles trace as follows: a like gives 2 likes and 1 dislike. A dislike while
        // liked moves the vote, giving 1 and 2. A second dislike takes it back, giving 1 and 1.
        // The fixed waits give each change time to reach the state.
        vm.toggleLike(id, false, null)
        delay(200)
        item = vm.stateFlow.value.comments.single { it.comment.id == id }
        assertEquals(2 to 1, item.likeCount to item.dislikeCount)
        assertTrue(item.isLiked)
        vm.toggleDislike(id, false, null)
        delay(200)
        item = vm.stateFlow.value.comments.single { it.comment.id == id }
        assertEquals(1 to 2, item.likeCount to item.dislikeCount)
        assertEquals(false to true, item.isLiked to item.isDisliked)
        vm.toggleDislike(id, false, null)
        delay(200)
        item = vm.stateFlow.value.comments.single { it.comment.id == id }
        assertEquals(1 to 1, item.likeCount to item.dislikeCount)

        // The server kept the same counts.
        vm.toggleLike(id, false, null)
        // The last like leaves 2 likes and 1 dislike with isLiked set. A new view model read after
        // the wait shows the server stored the same.
        delay(300)
        val fresh = TestApp.koin.get<CommentsViewModel>()
        fresh.setPostId("it-mech-quiz")
        item = fresh.stateFlow.await { it.comments.isNotEmpty() }.comments.single { it.comment.id == id }
        assertEquals(Triple(2, 1, true), Triple(item.likeCount, item.dislikeCount, item.isLiked))
    }
}
