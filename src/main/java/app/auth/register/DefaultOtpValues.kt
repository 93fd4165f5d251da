/*
 * Process-wide holder of the registration fields and OTP state. Every value starts empty,
 * isFromForgotPassword starts false, and only this object can change them.
 */
package app.auth.register

object DefaultOtpValues {

    var fullName: String = ""
        private set

    var email: String = ""
        private set

    var phone: String = ""
        private set

    var password: String = ""
        private set

    var initiatedId: String = ""
        private set

    /**
     * Nullable but starts as false, so readers must treat null as distinct from false.
     */
    var isFromForgotPassword: Boolean? = false
        private set


}
