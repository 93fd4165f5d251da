/*
 * XORs each character with the cycling key, so encoding twice restores the text.
 */
package crypto

// XOR symmetric string codec.
object XorStringCodec {

    fun xorEncode(s: String, key: String): String = buildString(s.length) {
        for ((i, ch) in s.withIndex()) append((ch.code xor key[i % key.length].code).toChar())
    }
}
