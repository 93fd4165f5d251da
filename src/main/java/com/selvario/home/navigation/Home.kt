/*
 * Stateless serializable singleton: every reference is the same instance, and it encodes without
 * fields.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object Home
