/*
 * Serializable check-in states, which kotlinx.serialization encodes by constant name because none
 * has a SerialName.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

// ── Checkin ───────────────────────────────────────────────────────

@Serializable
enum class CheckinState {
    Idle, Pending, InProgress, Verified, Failed
}
