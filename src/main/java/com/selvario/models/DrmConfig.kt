/*
 * Carries optional key data together with the required DrmType that names the scheme.
 */
package com.selvario.models

data class DrmConfig(
    val keyId: String? = null,
    val key: String? = null,
    val keyUri: String? = null,
    val aesByteArray: ByteArray? = null,
    val drmType: DrmType
)
