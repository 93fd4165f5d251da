package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A success-stories section of the home content (HomeContent.successStoryWrapper).
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class SuccessStoryWrapper
