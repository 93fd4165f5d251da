/*
 * Shares one Compose error state and checks whether the host is mobile.
 */
package app.platform

import androidx.compose.runtime.mutableStateOf
import com.selvario.models.ErrorDataResponse

/**
 * Starts null; getErrorState returns this same state object, so every caller sees one value.
 */
private var errorState = mutableStateOf<ErrorDataResponse?>(null)

fun isMobilePlatform(): Boolean {
    return currentPlatform() == Platform.Ios || currentPlatform() == Platform.Android
}

fun getErrorState() = errorState
