/*
 * Lists the navigable screens, pairing each constant with a route string that this enum keeps
 * private.
 */
package app.nav

/**
 * Nothing shown reads route outside the enum, so other code can work only with the constant
 * itself. The strings do not always follow the names: E_SEWA maps to "esewa", while ESEWA_LOGIN
 * maps to "esewa_login".
 */
enum class NavRoute(private val route: String) {
    LOGIN("login"),
    SIGN_UP("sign_up"),
    FORGOT_PASSWORD("forgot_password"),
    CREATE_PASSWORD("create_password"),
    DASHBOARD("dashboard"),
    COURSE_DETAIL("course_detail"),
    ESEWA_LOGIN("esewa_login"),
    TEST_INSTRUCTION("test_instruction"),
    LIVE_TEST("live_test"),
    SUBJECTIVE_TEST("subjective_test"),
    SCORE("score"),
    LEADERBOARD("leaderboard"),
    ESEWA_CONFIRM("esewa_confirm"),
    CATEGORY_COURSE("category_course"),
    SECTION_COURSE("section_course"),
    SECTION_CATEGORY("section_category"),
    CATEGORY_DETAIL("category_detail"),
    VIEW_MORE("view_more"),
    VIDEO_PLAY("video_play"),
    EXTERNAL_LINK("external_link"),
    PDF_VIEWER("pdf_viewer"),
    VIDEO_VIEWER("video_viewer"),
    SOLUTION_VIDEO_VIEWER("solution_video_viewer"),
    ANSWER_DETAIL("answer_detail"),
    PAYMENT("payment"),
    INSTRUCTOR("instructor"),
    E_SEWA("esewa"),
    ESEWA_FLOW("esewa_flow"),
    APPLE_IAP("apple_iap"),
    PROFILE("profile"),
    SETTINGS("settings"),
    SPLASH("splash"),
    OPEN_BOOKMARK("open_bookmark"),
    WHATSAPP("whatsapp"),
    CALL("call"),
    REOPEN_ZOOM("reopen_zoom"),
    /**
     * The semicolon ends the constant list so the companion object can follow.
     */
    ONBOARDING("onboarding");

    /**
     * The companion is empty, but it gives NavRoute.Companion as a receiver that extension
     * functions can target.
     */
    companion object
}
