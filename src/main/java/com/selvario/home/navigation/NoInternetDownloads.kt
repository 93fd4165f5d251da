/*
 * Field-less serializable singleton that is equal only to itself, since it is a single instance.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object NoInternetDownloads
