package app.quiz.state

/**
 * The verdict and the solution content for one question.
 */
data class RevealedAnswer(
    val isCorrect: Boolean,
    /** IDs of the correct option(s). */
    val correctOptionIds: List<String>,
    /** The accepted answer text, or null. */
    val correctAnswerText: String?,
    /** The question's explanation, or null. */
    val explanation: String?,
    /** Image URL for the explanation, or null. */
    val explanationImageUrl: String?,
    /** Solution-video URL, or null. */
    val solutionVideoUrl: String?,
    val marksObtained: Double,
)
