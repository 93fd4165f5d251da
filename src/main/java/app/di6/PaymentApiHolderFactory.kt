/*
 * Builds a PaymentApiHolder, which create's return type requires to be a ViewModel, for Koin from
 * one scope lookup; the parameters holder is ignored, and invoke forwards to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.payment.PaymentApiHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class PaymentApiHolderFactory : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Callers receive the PaymentApiHolder typed only as ViewModel, the declared result.
     */
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        PaymentApiHolder(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
