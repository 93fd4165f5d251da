/*
 * Holds one content block of a course detail as decoded by kotlinx.serialization: an id, a type,
 * an order and a set of optional wrapper objects, of which only pricing is a list.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding succeeds when any key is absent.
 * The JSON key "_id" fills id, and "courseWrapper" fills relatedCoursesWrapper, which shares its
 * type with coursesListWrapper.
 */
@Serializable
data class CourseDetailContent(
    @SerialName("_id") val id: String? = null,
    val type: String? = null,
    val order: Int? = null,
    val thumbnailWrapper: ThumbnailWrapper? = null,
    val titleWrapper: TitleWrapper? = null,
    val instructorCardWrapper: InstructorCardWrapper? = null,
    val instructorWrapper: InstructorWrapper? = null,
    val descriptionWrapper: DescriptionWrapper? = null,
    val pricingWrapper: List<PricingWrapper>? = null,
    val chaptersWrapper: ChaptersWrapper? = null,
    val statsWrapper: StatsWrapper? = null,
    val featuresWrapper: FeaturesWrapper? = null,
    val featureWithDescWrapper: FeatureWithDescWrapper? = null,
    val savingsWrapper: SavingsWrapper? = null,
    val reviewsWrapper: ReviewsWrapper? = null,

    @SerialName("courseWrapper") val relatedCoursesWrapper: CourseResponseWrapper? = null,
    val coursesListWrapper: CourseResponseWrapper? = null,

    val faqWrapper: FaqWrapper? = null,
    val certificateWrapper: CertificateWrapper? = null,
    val spacingWrapper: SpacingWrapper? = null
)
