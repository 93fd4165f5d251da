/*
 * Builds a PaymentViewModel for Koin by resolving both constructor arguments from the scope on
 * each call; no injection parameter is read, and invoke delegates to create.
 */
package app.di6

import androidx.lifecycle.ViewModel
import app.payment.PaymentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Shaped as Koin's definition type, Scope.(ParametersHolder) -> T, so an instance can serve as
 * one.
 */
class PaymentViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
    fun create(scope: Scope, params: ParametersHolder): ViewModel =
        PaymentViewModel(scope.get(), scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = create(scope, params)
}
