package app.payment

import androidx.lifecycle.ViewModel
import app.network3.PaymentApi

/**
 * Exposes a PaymentApi as a ViewModel and declares no members of its own.
 */
class PaymentApiHolder(private val paymentApi: PaymentApi) : ViewModel()
