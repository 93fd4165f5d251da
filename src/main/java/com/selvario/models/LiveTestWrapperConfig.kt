package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A live-test section of the home content (HomeContent.liveTestWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class LiveTestWrapperConfig
