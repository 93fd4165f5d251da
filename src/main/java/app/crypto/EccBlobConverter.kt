package app.crypto

/**
 * Converts between the Windows CNG ECC public key blob and the standard
 * uncompressed EC point encoding:
 *
 * **Windows `BCRYPT_ECCKEY_BLOB`** (72 bytes):
 * ```
 * Offset  Size  Field
 *      0     4  Magic (BCRYPT_ECDSA_PUBLIC_P256_MAGIC or BCRYPT_ECDH_PUBLIC_P256_MAGIC)
 *      4     4  cbKey (little-endian; 0x00000020 = 32)
 *      8    32  x
 *     40    32  y
 * ```
 *
 * **Uncompressed EC point** (65 bytes):
 * ```
 * Offset  Size  Field
 *      0     1  0x04 (uncompressed point indicator)
 *      1    32  x
 *     33    32  y
 * ```
 */
object EccBlobConverter {

    // "ECS1" read as a little-endian Int.
    private const val BCRYPT_ECDSA_PUBLIC_P256_MAGIC = 0x31534345

    // "ECK1" read as a little-endian Int.
    private const val BCRYPT_ECDH_PUBLIC_P256_MAGIC = 0x314B4345

    /** Converts a Windows `BCRYPT_ECCKEY_BLOB` (72 bytes) to an uncompressed EC point (65 bytes). */
    fun toUncompressedPoint(bcryptBlob: ByteArray): ByteArray {
        // Trailing bytes past 72 are accepted and ignored; only the first 72 are read.
        require(bcryptBlob.size >= 72) {
            "ECC public blob too short: ${bcryptBlob.size} bytes, expected >= 72"
        }
        val magic = bcryptBlob.readIntLE(0)
        require(magic == BCRYPT_ECDSA_PUBLIC_P256_MAGIC || magic == BCRYPT_ECDH_PUBLIC_P256_MAGIC) {
            "Unexpected ECC blob magic: 0x${magic.toString(16)}"
        }
        // cbKey is the length of one coordinate, so x and y each take cbKey bytes starting at
        // offset 8.
        val cbKey = bcryptBlob.readIntLE(4)
        require(cbKey == 32) {
            "Unexpected coordinate length: $cbKey, expected 32"
        }
        val x = bcryptBlob.copyOfRange(8, 8 + cbKey)
        val y = bcryptBlob.copyOfRange(8 + cbKey, 8 + cbKey * 2)
        // 1 prefix byte + 32 + 32 = 65 bytes.
        return byteArrayOf(0x04) + x + y
    }

    /** Converts an uncompressed EC point (65 bytes) to a Windows `BCRYPT_ECCKEY_BLOB` (72 bytes). */
    fun toEccBlob(uncompressedPoint: ByteArray, magic: Int = BCRYPT_ECDH_PUBLIC_P256_MAGIC): ByteArray {
        // Only the uncompressed form passes: a 0x02/0x03 prefix or any other length is rejected.
        require(uncompressedPoint.size == 65 && uncompressedPoint[0] == 0x04.toByte()) {
            "Expected 65-byte uncompressed EC point (0x04||X(32)||Y(32)), got ${uncompressedPoint.size} bytes"
        }
        val blob = ByteArray(72)
        // The magic is written as given, not checked; the default marks the blob as an ECDH key.
        blob.writeIntLE(0, magic)
        blob.writeIntLE(4, 32)
        // Copies source bytes 1..64 (x then y) to blob offsets 8..71, dropping the 0x04 prefix.
        uncompressedPoint.copyInto(blob, 8, 1, 65)
        return blob
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending; bytes 20 00 00 00 read as 32.
     */
    private fun ByteArray.readIntLE(offset: Int): Int =
        (this[offset].toInt() and 0xFF) or
            ((this[offset + 1].toInt() and 0xFF) shl 8) or
            ((this[offset + 2].toInt() and 0xFF) shl 16) or
            ((this[offset + 3].toInt() and 0xFF) shl 24)

    private fun ByteArray.writeIntLE(offset: Int, value: Int) {
        this[offset] = (value and 0xFF).toByte()
        this[offset + 1] = ((value shr 8) and 0xFF).toByte()
        this[offset + 2] = ((value shr 16) and 0xFF).toByte()
        this[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }
}
