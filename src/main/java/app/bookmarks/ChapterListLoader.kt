package app.bookmarks

import app.coursedetail.ChapterItemNode
import app.result.ApiResult
import com.selvario.models.ChapterItemsResponse

/**
 * Builds [ChapterItemNode] instances from the chapter items carried by a
 * successful [response]; a missing body or item list yields no items.
 */
suspend fun loadChapterNodes(
    viewModel: VideoViewerViewModel,
    response: ApiResult<ChapterItemsResponse>,
    chapterId: String
): List<ChapterItemNode> {
    // Callers must pass a SuccessResult, because any other ApiResult throws ClassCastException here.
    val body = (response as ApiResult.SuccessResult<ChapterItemsResponse>).data
    val items = body?.data ?: emptyList()
    return viewModel.buildChapterTree(items, chapterId)
}
