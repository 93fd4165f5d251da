/*
 * Serializable holder for one required, non-null instructor id string.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Instructor(val instructorId: String)
