/*
 * Holds one immutable screen snapshot: loading flag, fetched answer detail and optional error.
 */
package app.answerdetail

import com.selvario.models.AnswerDetailResponse
import com.selvario.models.ErrorData

data class AnswerDetailUiState(
    val isLoading: Boolean = false,
    val data: AnswerDetailResponse? = null,
    val errorMessage: ErrorData? = null,
)
