/*
 * Reads the HtmlViewer route's title and HTML once, at construction. Both are plain vals, so they
 * never change for the life of the ViewModel, and toRoute runs separately for each field.
 */
package app.html

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.toRoute
import com.selvario.home.navigation.HtmlViewer

/**
 * Without a SavedStateHandle or resolved arguments, both fields fall back to fixed placeholder
 * text.
 */
class HtmlViewerViewModel(savedStateHandle: SavedStateHandle? = null) : ViewModel() {

    val title: String =
        savedStateHandle
            ?.let { it.toRoute<HtmlViewer>().title }
            ?: "Description"

    val content: String =
        savedStateHandle
            ?.let { it.toRoute<HtmlViewer>().html }
            ?: "Not got any content"

}
