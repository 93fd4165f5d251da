/*
 * Connects course content to local storage and navigation, using the store, API client, flows and
 * callbacks passed in at construction. loadStats publishes store statistics into storageInfo.
 * fetchAndMapChapterList unwraps an API result and hands the items to the injected mapper.
 * triggerViewContent routes each lesson block type to the note sheet, the navigation channel or
 * showItem. saveThumbnail downloads thumbnail bytes and stores them under the given id.
 */
package app.bookmarks

import app.coursedetail.ChapterItemNode
import com.selvario.models.StorageInfo
import app.data2.DownloadStore
import app.nav.NavAction
import app.nav.NavRoute
import app.network3.ContentApiClient
import app.result.ApiResult
import com.selvario.models.ChapterItem
import com.selvario.models.ChapterItemsResponse
import com.selvario.models.LessonBlockType
import com.selvario.models.NoteSheetData
import com.selvario.models.VideoInfo
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class DownloadManager(
    internal val downloadStore: DownloadStore,
    internal val storageInfo: MutableStateFlow<StorageInfo>,
    private val connectionSource: ContentApiClient,
    internal val showItem: (courseId: String, id: String) -> Unit,
    internal val noteSheetFlow: MutableStateFlow<NoteSheetData?>,
    internal val onNoteSaved: (id: String) -> Unit,
    internal val navChannel: Channel<NavAction>,
    private val mapChapters: (List<ChapterItem>, chapterId: String) -> List<ChapterItemNode>
) {

    suspend fun loadStats() {
        storageInfo.value = downloadStore.getStats()
    }

    suspend fun fetchAndMapChapterList(
        result: ApiResult<ChapterItemsResponse>,
        chapterId: String
    ): List<ChapterItemNode> {
        // Only a SuccessResult is accepted; any other ApiResult makes this cast throw
        // ClassCastException. A null data list maps as empty.
        val response = (result as ApiResult.SuccessResult<ChapterItemsResponse>).data
        return mapChapters(response?.data ?: emptyList(), chapterId)
    }

    /**
     * A null type falls to the else branch, so it reaches showItem like any unlisted type.
     */
    suspend fun triggerViewContent(type: LessonBlockType?, id: String, courseId: String, title: String?) {
        when (type) {
            // Video blocks trigger nothing here.
            LessonBlockType.VIDEO -> Unit
            LessonBlockType.PDF,
            LessonBlockType.DOCUMENT -> {
                // The title is cut to 45 characters before the blank check, so null, "" or a title
                // whose first 45 characters are spaces all become "Note".
                noteSheetFlow.value = NoteSheetData(
                    title?.take(45)?.takeIf(String::isNotBlank) ?: "Note",
                    id
                )
                // Runs after the sheet data is published, with the same id.
                onNoteSaved(id)
            }

            // send suspends until the channel accepts the action.
            LessonBlockType.QUIZ -> navChannel.send(
                NavAction.NavigateWithParams(
                    route = NavRoute.TEST_INSTRUCTION,
                    params = mapOf(
                        "id" to id,
                        "title" to (title?.take(45)?.takeIf(String::isNotBlank) ?: "Quiz")
                    )
                )
            )

            else -> showItem(courseId, id)
        }
    }

    suspend fun saveThumbnail(id: String, videoInfo: VideoInfo?) {
        try {
            // A null videoInfo or thumb throws inside the try, so that case also stores nothing.
            downloadStore.saveFile(
                id,
                connectionSource.fetchBytes(videoInfo!!.thumb!!)
            )
        } catch (e: Exception) {
            // Failures are ignored; nothing is saved
        }
    }
}
