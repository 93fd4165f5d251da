package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A notes section of the home content (HomeContent.noteWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class NoteResponseWrapper
