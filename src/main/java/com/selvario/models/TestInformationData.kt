/*
 * Holds one test's details as a kotlinx-serializable value, with optional PDF references, dates
 * and marks; the var fields can change after construction.
 */
package com.selvario.models

import app.test.viewmodel.QuestionType
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; under default settings, the nullable
 * instruction, topicId, title and subjectId have no default and so must be present.
 */
@Serializable
data class  TestInformationData(
    var numberOfQuestions: Int,
    val isPurchase: Boolean,
    val isStart: Boolean,
    var duration: String,
    val topicName: String,
    val testId: String,
    var isSubmitted: Boolean,
    val study: String,
    val description: String,
    val instruction: String?,
    val topicId: String?,
    val title: String?,
    val subjectId: String?,
    val testType: QuestionType = QuestionType.OTHER,
    var submissionStatus: String? = null,
    val questionPdf: PdfRefInfo? = null,
    var answerPdf: PdfRefInfo? = null,
    var submittedPdf: PdfRefInfo? = null,
    var solutionPdf: PdfRefInfo? = null,
    var startDate: String? = null,
    var endDate: String? = null,
    var resultDate: String? = null,
    var isLiveTest: Boolean? = null,
    var testMarks: String? = null
)
