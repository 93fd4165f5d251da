/*
 * Serializable holder for optional email and phone verification details plus a nullable
 * fully-verified flag.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class VerificationStatus(val email: VerificationDetail? = null, val phone: VerificationDetail? = null, val isFullyVerified: Boolean? = null)
