/*
 * Serializable singleton with no properties, so it always encodes to the same empty form.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object Profile
