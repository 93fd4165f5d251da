/*
 * Lists the states of joining a Zoom class, each with a snake_case label.
 */
package com.selvario.models

/**
 * label is private, and toString still returns the constant name, e.g. WAITING_ROOM.
 */
enum class ZoomStatus(private val label: String) {
    LOADING("loading"),
    JOINED("joined"),
    LEFT("left"),
    WAITING_ROOM("waiting_room"),
    FAILED("failed");

    companion object
}
