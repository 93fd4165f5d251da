/*
 * Builds bookmark keys by prefixing the id, so "7" becomes "bmk_7".
 */
package app.api

object BookmarkKeys {
    private const val PREFIX = "bmk_"

    fun bookmarkKey(id: String) = "$PREFIX$id"
}
