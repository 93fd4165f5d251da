/*
 * Serializable data object with no properties, whose generated toString returns just its name.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data object EditProfile
