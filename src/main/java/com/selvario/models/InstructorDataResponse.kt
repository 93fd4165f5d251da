package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The instructor shown on the instructor screen and in InstructorWrapper.
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class InstructorDataResponse
