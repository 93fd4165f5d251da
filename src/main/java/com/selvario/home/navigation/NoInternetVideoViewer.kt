/*
 * Serializable holder for a required item id and title; both must be given.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable data class NoInternetVideoViewer(val itemId: String, val title: String)
