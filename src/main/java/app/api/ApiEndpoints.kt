/*
 * Builds the relative request paths for course items, bookmarks, courses, payment, categories,
 * sections, tests and test attempts. Each function only interpolates its arguments into a fixed
 * template, without encoding or checking them, and returns a path with no leading slash. All
 * templates start with v1 except the payment path, which starts with v2.
 */
package app.api

object ApiEndpoints {

    /**
     * Complete and uncomplete differ only in the last segment, so itemId "42" gives
     * "v1/app/course/items/42/complete".
     */
    fun itemCompletePath(itemId: String) = "v1/app/course/items/$itemId/complete"
    fun itemUncompletePath(itemId: String) = "v1/app/course/items/$itemId/uncomplete"

    fun itemBookmarksPath(itemId: String) = "v1/app/course/items/$itemId/bookmarks"

    /**
     * Returns the same string as itemBookmarksPath for the same itemId.
     */
    fun itemBookmarkListPath(itemId: String) = "v1/app/course/items/$itemId/bookmarks"

    fun bookmarkPath(itemId: String, bookmarkId: String) =
        "v1/app/course/items/$itemId/bookmarks/$bookmarkId"

    /**
     * Returns the same string as bookmarkPath for the same arguments.
     */
    fun removeBookmarkPath(itemId: String, bookmarkId: String) =
        "v1/app/course/items/$itemId/bookmarks/$bookmarkId"

    // ── Courses ───────────────────────────────────────────────────────

    fun courseDetailPath(courseId: String) = "v1/app/course/$courseId/detail"
    fun packageDetailPath(packageId: String) = "v1/app/package/$packageId/detail"
    /**
     * enrolled is written as true or false, so ("c1", "ch2", true) gives
     * "v1/app/course/c1/chapters/ch2/items/true".
     */
    fun chapterItemPath(courseId: String, chapterId: String, enrolled: Boolean) =
        "v1/app/course/$courseId/chapters/$chapterId/items/$enrolled"

    // ── Payment ───────────────────────────────────────────────────────

    fun paymentGatewayPath(gateway: String, courseId: String) = "v2/payment/gateways/$gateway/$courseId"

    // ── Category ──────────────────────────────────────────────────────
    fun categorySubcategoriesPath(categoryId: String?) = "v1/app/category/$categoryId/subcategories"
    /**
     * categoryId is nullable, and a null is written as the text null, giving
     * "v1/app/category/null/content"; the subcategories and section paths behave the same way.
     */
    fun categoryContentPath(categoryId: String?) = "v1/app/category/$categoryId/content"

    // ── Section ───────────────────────────────────────────────────────
    fun sectionPath(sectionId: String?) = "v1/app/section/$sectionId"

    // ── Test ──────────────────────────────────────────────────────────
    fun testStartPath(testId: String) = "v1/student/tests/$testId/start"
    fun testLeaderboardPath(testId: String) = "v1/student/tests/$testId/leaderboard"
    fun testRestartPath(testId: String) = "v1/student/tests/$testId/restart"

    // ── Subjective Test ───────────────────────────────────────────────
    fun subjectiveTestPath(testId: String) = "v1/student/subjective-tests/$testId"
    fun subjectiveTestSubmitPath(testId: String) = "v1/student/subjective-tests/$testId/submit"

    // ── Test Attempt ──────────────────────────────────────────────────
    fun testQuestionPath(attemptId: String, number: Int) =
        "v1/student/tests/attempts/$attemptId/question/$number"
    /**
     * number is written as a decimal, so attempt "a1" with number 3 gives
     * "v1/student/tests/attempts/a1/question/3/detail".
     */
    fun testQuestionDetailPath(attemptId: String, number: Int) =
        "v1/student/tests/attempts/$attemptId/question/$number/detail"
    /**
     * The attempt actions below share the prefix v1/student/tests/attempts/{attemptId}/ and differ
     * only in their final segment.
     */
    fun attemptAnswerPath(attemptId: String) = "v1/student/tests/attempts/$attemptId/answer"
    fun attemptCheckAnswerPath(attemptId: String) = "v1/student/tests/attempts/$attemptId/check-answer"
    fun attemptNextQuestionPath(attemptId: String) = "v1/student/tests/attempts/$attemptId/next-question"
    fun attemptCompletePath(attemptId: String) = "v1/student/tests/attempts/$attemptId/complete"
    fun attemptPausePath(attemptId: String) = "v1/student/tests/attempts/$attemptId/pause"
    fun attemptResultPath(attemptId: String) = "v1/student/tests/attempts/$attemptId/result"
}
