/*
 * One FAQ entry, with id taken from the "_id" key and absent fields left null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaqItem(
	@SerialName("_id") val id: String? = null,
	val question: String? = null,
	val answer: String? = null
)
