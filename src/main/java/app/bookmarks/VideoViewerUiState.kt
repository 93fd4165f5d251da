package app.bookmarks

import app.coursedetail.ChapterItemNode
import com.selvario.models.Chapter
import com.selvario.models.ChapterVideoItem
import com.selvario.models.CursorPagingState
import com.selvario.models.ErrorData
import com.selvario.models.VideoChapterItem
import com.selvario.models.VideoContentData
import com.selvario.models.VideoInfo

// UI state of the video viewer screen
data class VideoViewerUiState(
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
    val chapterName:String?=null,
    val chapters:List<VideoChapterItem> = listOf<VideoChapterItem>(),
    val chaptersForUi:List<Chapter> = listOf<Chapter>(),
    val errorMessage: ErrorData? = null,
    val currentlyPlayingId: String? = null,
    val itemId: String? = null,
)
