/*
 * Names the encryption schemes a DrmConfig can declare through its drmType.
 */
package com.selvario.models

enum class DrmType {
    CLEAR_KEY_ENC,
    SARAL_AES_128,
    SARAL_AES_128_ENHANCED,
    AES_128
}
