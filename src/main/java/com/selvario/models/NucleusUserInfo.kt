/*
 * Serializable user record; name and ids may be null, groups may not.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusUserInfo(
    val name: String?,
    val id: String?,
    val groupId: String?,
    val groups: List<String>,
) {
    companion object
}
