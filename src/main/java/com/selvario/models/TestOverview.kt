/*
 * Holds a test's summary data as decoded by kotlinx.serialization, with every field nullable and
 * optional.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so input missing any key still decodes; the id property maps to
 * the "_id" key.
 */
@Serializable
data class TestOverview(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val instruction: String? = null,
    val status: String? = null,
    val startDate: String? = null,
    val isLiveTest: Boolean? = null,
    val endDate: String? = null,
    val resultDate: String? = null,
    val duration: Int? = null,
    val totalQuestions: Int? = null,
    val totalMarks: Double? = null
)
