/*
 * Pairs one StudentTransaction with its platform info and optional course details, which default
 * to null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionDetailData(
    val transaction: StudentTransaction,
    val courseDetails: TransactionCourseDetails? = null,
    val platform: TransactionPlatformInfo
)
