/*
 * Serializable category record: each field falls back to its non-null default when the JSON omits
 * that key.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryData(
    val name : String? = "Hello",
    val image : String?  = "https://cdn.pixabay.com/photo/2015/04/23/22/00/tree-736885__340.jpg",
    @SerialName("_id")
    val id : String? = "fadsfadsfafasdfsasadfsdf",
    val count : Int? = 1,
)
