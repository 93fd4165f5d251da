/*
 * Serializable singleton with no state, used as a key that carries no arguments.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object HomeGraph
