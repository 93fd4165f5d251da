package app.category

import app.auth.NetworkModule
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.toRoute
import com.selvario.home.navigation.SectionCategory
import com.selvario.models.CategoryResponseWrapper

class SectionCategoryHolder(savedStateHandle: SavedStateHandle? = null) : ViewModel() {

    /**
     * Null when no SavedStateHandle is given or no SectionCategory resolves; categoryResponse is
     * then always the empty wrapper.
     */
    private val categoriesJson: String? = savedStateHandle?.let { ctx ->
        ctx.toRoute<SectionCategory>().categoriesJson
    }

    // Falls back to an empty wrapper when the argument is missing, blank or not valid JSON.
    val categoryResponse: CategoryResponseWrapper = categoriesJson
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { NetworkModule.jsonFormat.decodeFromString(CategoryResponseWrapper.serializer(), it) }.getOrNull() }
        ?: CategoryResponseWrapper()
}
