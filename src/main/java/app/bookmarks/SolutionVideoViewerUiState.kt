/*
 * Holds a single immutable snapshot of a solution-video viewer screen: the video and its resolved
 * stream, actions, purchase flag, a chapter tree with its expanded item keys, and a test result
 * with its solution videos and answer breakdown. Being a data class, it changes through copy calls
 * that replace only the named fields.
 */
package app.bookmarks

import com.selvario.models.ChapterVideoItem
import com.selvario.models.Chapter
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.SolutionVideo
import com.selvario.models.TestAnswerResult
import com.selvario.models.TestResultResponse
import com.selvario.models.VideoChapterItem
import com.selvario.models.VideoContentData
import com.selvario.models.VideoInfo
import app.coursedetail.ChapterItemNode

/**
 * Every field has a default, so calling the constructor with no arguments gives an empty state
 * with no loading flags set. Answer paging is tracked by hasNextAnswersPage and nextAnswersCursor,
 * separately from the cursor state in chapterVideos.
 */
data class SolutionVideoViewerUiState(
    val videoData: VideoContentData? = null,
    val resolvedStream: ResolvedStream? = null,
    val dataInfo: VideoInfo? = null,
    val actions: List<VideoActionState> = emptyList(),
    val isLoading: Boolean = false,
    val isPurchased: Boolean = false,
    val chapterVideos: CursorPagingState<ChapterVideoItem> = CursorPagingState(),
    val chapterItems: List<ChapterItemNode> = emptyList(),
    val expandedItems: Set<String> = emptySet(),
    val isChapterLoading: Boolean = false,
    val chapterError: String? = null,
    val chapterName: String? = null,
    val chapters: List<VideoChapterItem> = emptyList(),
    val chaptersForUi: List<Chapter> = emptyList(),
    val errorMessage: ErrorData? = null,

    val currentlyPlayingId: String? = null,
    val resultSummary: TestResultResponse? = null,
    val solutionVideos: List<SolutionVideo> = emptyList(),
    val answerBreakdown: List<TestAnswerResult> = emptyList(),
    val isLoadingResult: Boolean = false,

    val isLoadingMoreAnswers: Boolean = false,
    val hasNextAnswersPage: Boolean = false,
    val nextAnswersCursor: String? = null
)
