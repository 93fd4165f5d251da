package app.bookmarks

// Action Type for Video
enum class VideoActionType {
    /**
     * Only DOWNLOAD reads downloadStatus for its label and clickability.
     */
    DOWNLOAD,
    BOOKMARK,
    COMPLETE,
    SHARE
}
