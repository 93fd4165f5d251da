/*
 * Holds a serializable card's optional texts, image, link and click settings, with every field
 * defaulting to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class BottomCard(
    val clickPassId: String? = null,
    val clickPassTitle: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image:String? = null,
    val link: String? = null,
    val clickType: String? = null,
    val buttonText: String? = null,

){
    /**
     * Derived once from clickType at construction; being outside the constructor, it is left out
     * of equals and copy.
     */
    val cardClickType: ItemType? = ItemType.fromValue(clickType)
}
