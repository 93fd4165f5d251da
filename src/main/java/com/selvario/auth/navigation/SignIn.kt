/*
 * Declares a serializable singleton object with no properties to encode.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
object SignIn
