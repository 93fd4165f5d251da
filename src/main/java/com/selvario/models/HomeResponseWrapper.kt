/*
 * Serializable envelope with optional title, message and HomeResponse data; absent fields decode
 * as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponseWrapper(
    val title: String? = null,
    val message: String? = null,
    val data: HomeResponse? = null
)
