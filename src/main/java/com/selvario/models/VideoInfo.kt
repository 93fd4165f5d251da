/*
 * Holds one serializable record in which every field is nullable and defaults to null, so a JSON
 * object missing any key still decodes, with each SerialName key equal to its property name. The
 * helper methods turn these nullable fields into plain Booleans or a non-null String for callers.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The chapters and chips lists hold VideoChapterItem and ChipData values, so those types need
 * serializers of their own for this class to compile.
 */
@Serializable
data class VideoInfo(
    @SerialName("src")   val src: Int? = null,
    @SerialName("title") val title: String? = null,
    @SerialName("desc") val desc: String? = null,
    @SerialName("html") val html: String? = null,
    @SerialName("type") val type: String? = null,
    @SerialName("dur") val dur: Int? = null,
    @SerialName("free")  val free: Boolean? = null,
    @SerialName("cId")   val cId: String? = null,
    @SerialName("cName") val cName: String? = null,
    @SerialName("chId")  val chId: String? = null,
    @SerialName("chName") val chName: String? = null,
    @SerialName("ord")   val ord: Int? = null,
    @SerialName("dl")    val dl: Boolean? = null,
    @SerialName("wm")    val wm: Boolean? = null,
    @SerialName("cap")   val cap: Boolean? = null,
    @SerialName("ap")    val ap: Boolean? = null,
    @SerialName("rwp")   val rwp: Int? = null,
    @SerialName("thumb") val thumb: String? = null,
    @SerialName("mime")  val mime: String? = null,
    @SerialName("sz")    val sz: Long? = null,
    @SerialName("aDur")  val aDur: Int? = null,
    @SerialName("res")   val res: String? = null,
    @SerialName("inst")  val inst: String? = null,
    @SerialName("instId") val instId: String? = null,
    @SerialName("views") val views: Int? = null,
    @SerialName("at")    val at: String? = null,
    @SerialName("tags") val tags: List<String>? = null,
    @SerialName("extUrl") val extUrl: String? = null,
    @SerialName("chapters") val chapters: List<VideoChapterItem>? = null,
    @SerialName("complete")  val complete: Boolean? = null,
    @SerialName("chips")   val chips: List<ChipData>? = null,

    ) {
    // Only an src of exactly 1 gives true; null or any other number gives false.
    fun isSourceType(): Boolean {
        return src == 1
    }

    fun isDownloadable(): Boolean {
        // A null dl counts as not downloadable, and dl alone is not enough: isDesktop must also
        // be false.
        return dl == true && !isDesktop
    }

    // Prefers html when it has non-whitespace text, then desc, then an empty string; for example,
    // html of three spaces with a null desc yields "".
    fun getDisplayDescription(): String {
        return html?.takeIf { it.isNotBlank() } ?: desc ?: ""
    }

    // Same test as the html branch of getDisplayDescription; the null check smart-casts the val,
    // so isNotBlank runs on a non-null String.
    fun isHtmlNotBlank(): Boolean {
        return html != null && html.isNotBlank()
    }
}
