/*
 * Lists the sign-in methods; each value string equals its constant name.
 */
package com.selvario.models

enum class LoginMethod(val value: String) {
    EMAIL_PASSWORD("EMAIL_PASSWORD"),
    PHONE_PASSWORD("PHONE_PASSWORD"),
    GOOGLE("GOOGLE"),
    FACEBOOK("FACEBOOK"),
    APPLE("APPLE")
}
