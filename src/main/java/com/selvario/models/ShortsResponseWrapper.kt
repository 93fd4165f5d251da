package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A shorts section of the home content (HomeContent.shortsWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class ShortsResponseWrapper
