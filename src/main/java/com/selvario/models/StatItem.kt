/*
 * Serializable record of optional icon, label and value strings; each field that is absent from
 * the input decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatItem(
    val icon: String? = null,
    val label: String? = null,
    val value: String? = null
)
