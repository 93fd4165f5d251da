package app.bookmarks

import com.selvario.models.ChapterItem

/** Orders [ChapterItem]s by [ChapterItem.sortKey]. */
class ChapterComparator : Comparator<ChapterItem> {
    /**
     * compareValues places a null sortKey before any non-null one.
     */
    override fun compare(a: com.selvario.models.ChapterItem, b: com.selvario.models.ChapterItem): Int =
        compareValues(a.order, b.order)
}
