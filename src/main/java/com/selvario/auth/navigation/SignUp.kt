/*
 * Declares a serializable singleton object holding no state or properties.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
object SignUp
