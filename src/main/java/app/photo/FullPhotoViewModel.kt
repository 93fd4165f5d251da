/*
 * Holds the image URL for the full-photo screen. The URL is read from the typed FullPhoto route in
 * SavedStateHandle, and nothing changes it afterwards.
 */
package app.photo

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.toRoute
import com.selvario.home.navigation.FullPhoto

class FullPhotoViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Read once when the route is built, from the FullPhoto navigation arguments.
     */
    val photoUrl: String = savedStateHandle.toRoute<FullPhoto>().imageUrl
}
