package app.notices

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.toRoute
import app.auth.NetworkModule
import com.selvario.home.navigation.NoticeList
import com.selvario.models.NoticeData

/**
 * Holds the notices handed over by the NoticeList route as one JSON string; no HTTP.
 */
class NoticeResponseHolder(savedStateHandle: SavedStateHandle? = null) : ViewModel() {

    // Falls back to an empty list when the argument is missing, blank or not valid JSON.
    val notices: List<NoticeData> = savedStateHandle?.toRoute<NoticeList>()?.noticesJson
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { NetworkModule.jsonFormat.decodeFromString<List<NoticeData>>(it) }.getOrNull() }
        ?: emptyList()
}
