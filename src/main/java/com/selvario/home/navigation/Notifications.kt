/*
 * Stateless serializable object, with one shared instance and no fields to encode.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object Notifications
