/*
 * Serializable object without fields, so it carries no arguments when encoded.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
object Transactions
