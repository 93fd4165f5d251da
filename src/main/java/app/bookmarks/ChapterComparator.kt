package app.bookmarks

import com.selvario.models.ChapterItem

/** Orders [ChapterItem]s by [ChapterItem.order]. */
class ChapterComparator : Comparator<ChapterItem> {
    /**
     * compareValues places a null order before any non-null one.
     */
    override fun compare(a: ChapterItem, b: ChapterItem): Int =
        compareValues(a.order, b.order)
}
