/*
 * Serializable holder of one integer type; no allowed range is enforced.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Policies(val type: Int)
