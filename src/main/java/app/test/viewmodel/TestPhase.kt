package app.test.viewmodel

/**
 * High-level phase of a test.
 */
enum class TestPhase {
    /**
     * Declaration order fixes ordinals, so reordering changes any ordinal-based comparison.
     */
    NOT_STARTED,
    ACTIVE,
    ALREADY_SUBMITTED,
    MISSED_TEST,
    ENDED_WAITING_RESULT,
    RESULT_PUBLISHED,
}
