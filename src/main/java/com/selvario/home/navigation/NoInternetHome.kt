/*
 * Serializable singleton holding no data; its encoded form has no properties.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object NoInternetHome
