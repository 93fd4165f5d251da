/*
 * Declares a field-less serializable singleton; encoding it carries no data.
 */
package com.selvario.auth.navigation

import kotlinx.serialization.Serializable

@Serializable
object OnBoard
