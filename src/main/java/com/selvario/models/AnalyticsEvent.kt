/*
 * Lists the event kinds this code can name, grouped by area: sign-in, registration, password reset
 * and one-time codes, video and PDF viewing, quizzes, taps and searches, then courses, payments,
 * saving, sharing and live sessions.
 */
package com.selvario.models

/**
 * Each label is the same text as its constant's name, so a renamed constant keeps its old label
 * until edited.
 */
enum class AnalyticsEvent(val label: String) {

	// ─── Authentication ─────────────────────────────
	LOGIN_ATTEMPT("LOGIN_ATTEMPT"),
	LOGIN_SUCCESS("LOGIN_SUCCESS"),
	LOGIN_FAIL("LOGIN_FAIL"),
	LOGOUT("LOGOUT"),

	/**
	 * Register and password-reset entries alternate by stage (attempt, success, fail), so ordinal
	 * order interleaves the two flows.
	 */
	REGISTER_ATTEMPT("REGISTER_ATTEMPT"),
	PASSWORD_RESET_ATTEMPT("PASSWORD_RESET_ATTEMPT"),
	REGISTER_SUCCESS("REGISTER_SUCCESS"),
	PASSWORD_RESET_SUCCESS("PASSWORD_RESET_SUCCESS"),
	REGISTER_FAIL("REGISTER_FAIL"),
	PASSWORD_RESET_FAIL("PASSWORD_RESET_FAIL"),
	OTP_SENT("OTP_SENT"),
	OTP_SENT_FAILED("OTP_SENT_FAILED"),
	OTP_RESENT("OTP_RESENT"),
	OTP_RESENT_FAILED("OTP_RESENT_FAILED"),

	// ─── Video Lessons ──────────────────────────────
	VIDEO_PLAY("VIDEO_PLAY"),
	VIDEO_PAUSE("VIDEO_PAUSE"),
	VIDEO_COMPLETE("VIDEO_COMPLETE"),
	VIDEO_SEEK("VIDEO_SEEK"),

	// ─── PDF Notes ──────────────────────────────────
	PDF_OPEN("PDF_OPEN"),
	PDF_CLOSE("PDF_CLOSE"),

	// ─── Quiz ───────────────────────────────────────
	QUIZ_START("QUIZ_START"),
	QUIZ_SUBMIT("QUIZ_SUBMIT"),

	// ─── User Interaction ───────────────────────────
	BUTTON_CLICK("BUTTON_CLICK"),
	SEARCH_QUERY("SEARCH_QUERY"),

	// ─── Courses, Payments and Content ──────────────
	COURSE_ENROLL("COURSE_ENROLL"),
	PAYMENT_INITIATE("PAYMENT_INITIATE"),
	PAYMENT_SUCCESS("PAYMENT_SUCCESS"),
	PAYMENT_FAIL("PAYMENT_FAIL"),
	BOOKMARK("BOOKMARK"),
	SHARE("SHARE"),
	DOWNLOAD("DOWNLOAD"),
	LIVE_JOIN("LIVE_JOIN"),
	LIVE_LEAVE("LIVE_LEAVE")
}
