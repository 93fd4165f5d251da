/*
 * Lists the resend prompt as a plain segment, then a primary one.
 */
package app.otp

import app.ui.ResendOption

val options = listOf(
    ResendOption(
        text = "Didn't receive OTP? "
    ),
    ResendOption(
        text = "Resend",
        isPrimary = true
    )
)
