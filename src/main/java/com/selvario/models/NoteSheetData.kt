/*
 * Pairs a required title string with a required item identifier string.
 */
package com.selvario.models

data class NoteSheetData(
    val title: String,
    val itemId: String
)
