/*
 * Holds an immutable test-instruction screen snapshot: separate loading flags for the status fetch
 * and for user actions, an optional error, the phase and question count, nullable start, end and
 * result times beside a current time, and the attempt and test details.
 */
package app.test.viewmodel

import com.selvario.models.CurrentAttemptInfo
import com.selvario.models.ErrorData
import com.selvario.models.TestInformationData

data class TestInstructionUiState(
    val isLoadingStatus: Boolean = false,
    val isActionLoading: Boolean = false,
    val errorMessage: ErrorData? = null,
    val isReAttempt: Boolean = false,
    val shouldShowLeaderboard: Boolean? = null,
    val testPhase: TestPhase = TestPhase.NOT_STARTED,
    val numberOfQuestions: Int = 0,
    val startDateMillis: Long? = null,
    val endDateMillis: Long? = null,
    val resultDateMillis: Long? = null,
    val currentTimeMillis: Long = 0L,
    val currentAttemptInfo: CurrentAttemptInfo? = null,
    val testInformationData: TestInformationData? = null,
)
