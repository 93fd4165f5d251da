/*
 * Holds one block of content decoded from JSON with kotlinx.serialization, carrying an id, a type
 * string and one nullable list for each kind of wrapped item.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so an object missing any key still decodes and readers must
 * null-check each list; the JSON key "_id" fills id.
 */
@Serializable
data class HomeContent(

    @SerialName("_id") val id: String? = null,
    val type: String? = null,
    val successStoryWrapper: List<SuccessStoryWrapper>? = null,
    val directVideoWrapper: List<DirectVideoResponseWrapper>? = null,
    val noteWrapper: List<NoteResponseWrapper>? = null,
    val zoomWrapper: List<ZoomResponseWrapper>? = null,
    val liveTestWrapper: List<LiveTestWrapperConfig>? = null,
    val shortsWrapper: List<ShortsResponseWrapper>? = null,
    val noticeWrapper: List<NoticeResponseWrapper>? = null,
    val videoWrapper: List<VideoResponseWrapper>? = null,
    val continueVideoWrapper: List<VideoResponseWrapper>? = null,
    val bannerWrapper: List<BannerResponseWrapper>? = null,
    val courseWrapper: List<CourseResponseWrapper>? = null,
    val categoryWrapper: List<CategoryResponseWrapper>? = null
)
