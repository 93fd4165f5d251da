package app.di6

import androidx.lifecycle.ViewModel as DataSource
import app.payment.PaymentApiHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class AdapterFactory : Function2<Scope, ParametersHolder, DataSource> {
    /**
     * Callers receive the PaymentApiHolder typed only as DataSource, the declared result.
     */
    fun create(scope: Scope, params: ParametersHolder): DataSource =
        PaymentApiHolder(scope.get())

    override fun invoke(scope: Scope, params: ParametersHolder): DataSource = create(scope, params)
}
