package app.inapp

/**
 * Tracks which in-app messages have already been reported as shown this session,
 * and whether the messages have already been fetched.
 * Uses a Set of message IDs so each message is reported as shown only once.
 */
object InAppMessageRegistry {
    val seenIds: MutableSet<String> = mutableSetOf()
    /**
     * Set before the fetch starts, so only the first view model this session fetches messages.
     */
    var started: Boolean = false
}
