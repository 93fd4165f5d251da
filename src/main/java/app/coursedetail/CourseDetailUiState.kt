package app.coursedetail

import com.selvario.models.CourseDetailContent
import com.selvario.models.ErrorData

/**
 * Defines the state of the Course Detail screen.
 */
data class CourseDetailUiState(
    val isLoading: Boolean = false,
    val courseContent: List<CourseDetailContent>? = null,
    val chapterItems:  Map<String, List<ChapterItemNode>> = emptyMap(), // chapterId -> List<ChapterItemNode>
    val isPurchased: Boolean = false,
    val expandedChapters: Set<String> = emptySet(),
    val expandedItems: Set<String> = emptySet(),
    val loadingChapters: Set<String> = emptySet(), // Track which chapters are being loaded
    val expandedFaqs: Set<String> = emptySet(), // Track which FAQs are expanded
    val errorMessage: ErrorData? = null
)
