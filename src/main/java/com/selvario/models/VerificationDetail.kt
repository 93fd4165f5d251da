package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The email or phone verification state in VerificationStatus.
 * No code here reads its fields, so it holds none; the JSON decoders skip unknown keys.
 */
@Serializable
class VerificationDetail
