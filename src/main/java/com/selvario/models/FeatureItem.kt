package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One entry of FeaturesWrapper.features.
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class FeatureItem
