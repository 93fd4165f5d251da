package app.ui

/** One piece of the OTP resend line; the primary one is the action. */
data class ResendOption(
    val text: String,
    val isPrimary: Boolean = false
)
