package app.coursedetail

import com.selvario.models.ChapterItem

/**
 * Represents a node in the chapter item tree structure.
 */
data class ChapterItemNode(
    val item: ChapterItem,
    val chapterId: String,
    val level: Int, // Depth in the tree
    val isExpanded: Boolean,
    val children: List<ChapterItemNode>
)
