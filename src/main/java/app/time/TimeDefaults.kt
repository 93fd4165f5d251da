/*
 * Supplies a zero duration as a Long, for default values.
 */
package app.time

object TimeDefaults {
    fun zeroDuration(): Long = 0L
}
