/*
 * Identifies who wrote a comment; SerialName makes each constant serialize as a lowercase string
 * instead of its name.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CommentAuthorRole {
    @SerialName("student")
    STUDENT,
    @SerialName("instructor")
    INSTRUCTOR,
    @SerialName("ai")
    AI
}
