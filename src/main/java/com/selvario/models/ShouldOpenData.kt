package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The data of ShouldOpenResponseWrapper.
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class ShouldOpenData
