/*
 * Holds one app-wide unauthorized signal: true after notifyUnauthorized, null after
 * resetUnauthorized; because StateFlow skips equal values, a repeated true reaches collectors
 * once.
 */
package app.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AuthStore {
    private val _unauthorized = MutableStateFlow<Boolean?>(null)
    val unauthorized: StateFlow<Boolean?> = _unauthorized.asStateFlow()

    suspend fun notifyUnauthorized() {
        _unauthorized.emit(true)
    }

    suspend fun resetUnauthorized() {
        _unauthorized.emit(null)
    }
}
