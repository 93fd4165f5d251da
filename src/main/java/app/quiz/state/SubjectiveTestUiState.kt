/*
 * Holds the subjective test screen's state and works out which PDF tabs can be shown and which PDF
 * each tab opens. getAvailableTabs builds the tab list in a fixed order: QUESTION, SUBMITTED,
 * RESULT, SOLUTION. RESULT and SOLUTION appear only when shouldShowResult is true, and getPdfRef
 * maps each tab to a PDF taken from testInfo or attempt.
 */
package app.quiz.state

import com.selvario.models.ErrorData
import com.selvario.models.PdfRefInfo
import com.selvario.models.SubjectiveAttemptInfo
import com.selvario.models.SubjectiveTestInfo
import com.selvario.models.SubmissionWindow

/**
 * UI state for the subjective test screen.
 */
data class SubjectiveTestUiState(
    val isLoadingState: Boolean = false,
    val testInfo: SubjectiveTestInfo? = null,
    val attempt: SubjectiveAttemptInfo? = null,
    val submissionWindow: SubmissionWindow? = null,
    val resultVisible: Boolean = false,
    val selectedTab: AttemptStage = AttemptStage.QUESTION,
    val currentPdf: PdfTabState = PdfTabState(),
    val uploadDialogState: UploadState = UploadState.Hidden,
    val countdownSeconds: Long? = null,
    val errorMessage: ErrorData? = null,
) {
    fun shouldShowResult(): Boolean {
        return resultVisible
    }

    /**
     * QUESTION is added even when testInfo or its questionPdf is null, so getPdfRef can return
     * null for it. For example, with resultVisible false and both answerPdf and solutionPdf set,
     * the result is [QUESTION, SUBMITTED].
     */
    fun getAvailableTabs(): List<AttemptStage> {
        val tabs = mutableListOf(AttemptStage.QUESTION)

        // SUBMITTED tab only appears if attempt exists and has answerPdf
        if (attempt?.answerPdf != null) {
            tabs.add(AttemptStage.SUBMITTED)
        }

        if (shouldShowResult()) {
            // RESULT tab only appears if checkedPdf exists
            if (attempt?.checkedPdf != null) {
                tabs.add(AttemptStage.RESULT)
            }
        }

        if (shouldShowResult() && testInfo?.solutionPdf != null) {
            // SOLUTION tab only appears if solutionPdf exists
            tabs.add(AttemptStage.SOLUTION)
        }

        return tabs
    }

    /**
     * The when has no else branch, so any new AttemptStage value must get its own branch here
     * before this compiles.
     */
    fun getPdfRef(stage: AttemptStage): PdfRefInfo? = when (stage) {
        AttemptStage.QUESTION -> testInfo?.questionPdf
        AttemptStage.SUBMITTED -> attempt?.answerPdf
        AttemptStage.RESULT -> attempt?.checkedPdf
        AttemptStage.SOLUTION -> testInfo?.solutionPdf
    }
}
