/*
 * isAllowed always returns false and resolve always returns null, whatever the input.
 */
package app.data2

object Helpers {
    fun isAllowed(primaryKey: String, encryptedHex: String, cryptoKey: String): Boolean {
        return false
    }

    fun resolve(first: String, second: String): String? {
        return null
    }
}
