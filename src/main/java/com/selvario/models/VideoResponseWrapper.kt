package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A video section of the home content (HomeContent.videoWrapper and continueVideoWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class VideoResponseWrapper
