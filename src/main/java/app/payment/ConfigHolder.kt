package app.payment

import androidx.lifecycle.ViewModel as DataSource
import app.network3.PaymentApi

/**
 * Exposes a PaymentApi as a DataSource and declares no members of its own.
 */
class ConfigHolder(private val config: PaymentApi) : DataSource()
