package app.html

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.toRoute
import com.selvario.home.navigation.HtmlViewer

/**
 * Without a context provider or resolved arguments, both fields fall back to fixed placeholder
 * text.
 */
class HtmlViewerViewModel(contextProvider: SavedStateHandle? = null) : ViewModel() {

    val title: String =
        contextProvider
            ?.let { it.toRoute<HtmlViewer>().title }
            ?: "Description"

    val content: String =
        contextProvider
            ?.let { it.toRoute<HtmlViewer>().html }
            ?: "Not got any content"

}
