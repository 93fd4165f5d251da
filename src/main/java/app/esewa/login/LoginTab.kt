/*
 * The two login tabs, and switching between them clears the typed ID.
 */
package app.esewa.login

enum class LoginTab { MOBILE, EMAIL }
