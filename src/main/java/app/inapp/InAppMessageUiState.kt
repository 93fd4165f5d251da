/*
 * Holds the single in-app message on screen, or null when none is showing.
 */
package app.inapp

import com.selvario.models.InAppMessage

data class InAppMessageUiState(
    val current: InAppMessage? = null
)
