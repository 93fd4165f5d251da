/*
 * Serializable holder for an optional title and HTML string; omitting either leaves it null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class HtmlViewer(
    val title: String? = null,
    val html: String? = null
)
