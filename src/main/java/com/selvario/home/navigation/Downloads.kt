/*
 * Declares a serializable singleton with no fields, so every use shares one instance.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable object Downloads
