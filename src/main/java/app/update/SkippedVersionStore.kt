/*
 * Keeps the dismissed version label in memory for the life of the process, shared by every caller.
 */
package app.update

object SkippedVersionStore {
    var skippedVersion: String = ""
}
