/*
 * Gives desktop the Apple purchase entry point, where finishing a transaction does nothing.
 */
package app.purchase

/**
 * The bridge to the App Store's transaction queue (StoreKit). The App Store exists on iOS only and
 * the desktop build never offers Apple payments, so on desktop there is no open store transaction
 * to finish.
 */
object ApplePurchases {
    fun finishTransaction(transactionId: String) {}
}
