/*
 * Serializable singleton with no properties, so its encoded form carries no fields.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object EsewaGraph
