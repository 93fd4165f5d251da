/*
 * Keeps a single shared copy of the sign-up fields; readers see them directly, but only update can
 * replace them, all at once.
 */
package app.signup

object SignUpFormStore {

    var fullName: String = ""
        private set

    var email: String = ""
        private set

    var phoneNumber: String = ""
        private set

    /**
     * Nullable: update accepts and stores null too.
     */
    var isFromForgotPassword: Boolean? = false
        private set

    fun update(
        fullName: String,
        email: String,
        phoneNumber: String,
        isFromForgotPassword: Boolean? = false
    ) {
        this.fullName = fullName
        this.email = email
        this.phoneNumber = phoneNumber
        // Omitting isFromForgotPassword resets it to false instead of keeping the previous value.
        this.isFromForgotPassword = isFromForgotPassword
    }


}
