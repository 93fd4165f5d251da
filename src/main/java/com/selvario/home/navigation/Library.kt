/*
 * Serializable object with no fields, so it needs no constructor arguments to decode.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object Library
