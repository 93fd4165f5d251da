/*
 * Models connectivity as connected, disconnected, or changed with named kinds.
 */
package app.network3

sealed interface ConnectionState {
    data object Connected : ConnectionState
    data object Disconnected : ConnectionState
    data class Changed(val kinds: Set<String>) : ConnectionState
}
