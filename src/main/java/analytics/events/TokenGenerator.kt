/*
 * Builds IDs from the current clock millis, a hyphen, then eight random bytes written as sixteen
 * lowercase hex characters.
 */
package analytics.events

import app.storage.Clock
import kotlin.random.Random

object TokenGenerator {
    fun generateId(): String {
        val timePart = Clock.currentTimeMillis().toString()
        val randomPart = Random.nextBytes(8).joinToString("") { it.toHex() }
        return "$timePart-$randomPart"
    }

    private fun Byte.toHex(): CharSequence {
        // Masking maps byte -1 to 255, giving "ff"; padding turns 10 into "0a".
        val value = this.toInt() and 0xFF
        return value.toString(16).padStart(2, '0')
    }
}
