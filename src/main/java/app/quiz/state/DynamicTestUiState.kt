package app.quiz.state

import com.selvario.models.ErrorData
import com.selvario.models.QuestionStatusItem
import com.selvario.models.TestQuestion

/**
 * One immutable snapshot of a test attempt screen. Changes are made by copying with new values.
 */
data class DynamicTestUiState(
    val isStarting: Boolean = false,
    val isLoadingQuestion: Boolean = false,
    val isSaving: Boolean = false,
    val isCompleting: Boolean = false,
    val isChecking: Boolean = false,
    val attemptId: String? = null,
    val isResuming: Boolean = false,
    val isPracticeMode: Boolean = false,
    val durationSeconds: Int? = null,
    val remainingSeconds: Int = 0,
    val elapsedSeconds: Int = 0,
    val currentQuestion: TestQuestion? = null,
    val currentQuestionOrder: Int = 1,
    val totalQuestions: Int = 0,
    val selectedOptionIds: List<String> = emptyList(),
    val textAnswer: String = "",
    /** The verdict and solution revealed for the current question, if any. */
    val revealedAnswer: RevealedAnswer? = null,
    val questionStatusList: List<QuestionStatusItem> = emptyList(),
    val errorMessage: ErrorData? = null,
    val navigateBackOnErrorDismiss: Boolean = false,
) {
    /**
     * isStarting is not counted, so the state can be starting while not busy.
     */
    val isBusy: Boolean
        get() = isSaving || isLoadingQuestion || isCompleting || isChecking
    /**
     * A text answer of only whitespace counts as no answer.
     */
    val hasAnswer: Boolean
        get() = selectedOptionIds.isNotEmpty() || textAnswer.isNotBlank()
    /** True while a revealed answer is present. */
    val hasRevealedAnswer: Boolean
        get() = revealedAnswer != null
    /** True when nothing is in progress and no answer is revealed. */
    val isIdle: Boolean
        get() = !isBusy && !hasRevealedAnswer
}
