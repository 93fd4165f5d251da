/*
 * Serializable holder for a required item id and title, both non-null strings.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable data class NoInternetPdfViewer(val itemId: String, val title: String)
