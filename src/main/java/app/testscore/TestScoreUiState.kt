/*
 * Immutable snapshot of the test score screen, holding separate flags for the first load and for
 * page appends, plus the summary, the accumulated answers, the paging cursor and any error.
 */
package app.testscore

import com.selvario.models.ErrorData
import com.selvario.models.TestAnswerResult
import com.selvario.models.TestResultResponse

data class TestScoreUiState(
    val isLoading: Boolean = false,
    val isLoadingMoreAnswers: Boolean = false,
    val summary: TestResultResponse? = null,
    val answers: List<TestAnswerResult> = emptyList(),
    val hasNextPage: Boolean = false,
    val nextCursor: String? = null,
    val errorMessage: ErrorData? = null
)
