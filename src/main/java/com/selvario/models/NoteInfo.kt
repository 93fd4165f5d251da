/*
 * Defines a serializable record of optional values, each defaulting to null, including a nested
 * list of ChipData entries.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Because every one of the 27 properties is nullable with a null default, NoteInfo() builds with
 * no arguments and decoding succeeds when any key is absent, leaving that property null. As a data
 * class, equals, hashCode and copy use all properties, so copy(title = x) keeps the rest
 * unchanged. The plugin only compiles this if ChipData is itself serializable.
 */
@Serializable
data class NoteInfo(
    val src: Int?                                = null,
    val title: String?                           = null,
    val desc: String?                            = null,
    val html: String?                            = null,
    val type: String?                            = null,
    val dur: Long?                               = null,
    val free: Boolean?                           = null,
    val cId: String?                             = null,
    val cName: String?                           = null,
    val chId: String?                            = null,
    val chName: String?                          = null,
    val ord: Int?                                = null,
    val dl: Boolean?                             = null,
    val wm: Boolean?                             = null,
    val cap: Boolean?                            = null,
    val ap: Boolean?                             = null,
    val rwp: Int?                                = null,
    val thumb: String?                           = null,
    val mime: String?                            = null,
    val sz: Long?                                = null,
    val aDur: Long?                              = null,
    val inst: String?                            = null,
    val instId: String?                          = null,
    val views: Long?                             = null,
    val at: String?                              = null,
    val extUrl: String?                          = null,
    val chips: List<ChipData>?                   = null,
)
