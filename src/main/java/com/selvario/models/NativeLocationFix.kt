/*
 * Holds one serializable location reading.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class NativeLocationFix(
  val latitude: Double = 0.0,
  val longitude: Double = 0.0,
  val horizontalAccuracy: Double = -1.0,
  val altitude: Double = 0.0,
  val timestamp: Double = 0.0,
)
