/*
 * Holds an FAQ section decoded with kotlinx.serialization: a title, its list of FAQ items, and
 * color strings, where each color field has a matching field with a Dark suffix.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that leaves out any key still decodes, and the id
 * is read from the "_id" key rather than "id".
 */
@Serializable
data class FaqWrapper(
    @SerialName("_id") val id: String? = null,
    val title: String? = null,
    val faqs: List<FaqItem>? = null,
    val textColor: String? = null,
    val textDarkColor: String? = null,
    val questionColor: String? = null,
    val questionDarkColor: String? = null,
    val answerColor: String? = null,
    val answerDarkColor: String? = null,
    val iconColor: String? = null,
    val iconDarkColor: String? = null,
    val dividerColor: String? = null,
    val dividerDarkColor: String? = null,
    val backgroundColor: String? = null,
    val backgroundDarkColor: String? = null,
    val expandedBackgroundColor: String? = null,
    val expandedBackgroundDarkColor: String? = null,
)
