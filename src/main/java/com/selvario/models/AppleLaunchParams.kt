/*
 * Bundles a launch ID with the purchase order and Apple product identifiers.
 */
package com.selvario.models

data class AppleLaunchParams(
    val launchId: Long,
    val purchaseOrderId: String,
    val appleProductId: String,
)
