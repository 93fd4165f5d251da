/*
 * Serializable holder for all downloaded note records plus a last-update time; both fields
 * default, so empty input decodes to an empty list and zero.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DownloadedNotesDatabase(
    val notes: List<DownloadedNoteMeta> = emptyList(),
    val lastUpdatedMs: Long = 0L,
)
