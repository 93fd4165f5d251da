/*
 * Declares a property-less singleton that kotlinx.serialization can encode and decode.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
object AuthGraph
