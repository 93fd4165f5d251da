/*
 * Starts dependency injection by gathering the app's Koin modules into one list and loading them
 * when start runs. The list is built once, on first use of this object. start passes the list to
 * startKoin through configure.
 */
package app.startup

import app.analytics.di.getModule
import app.data.CacheModule
import app.data2.DownloadModule
import app.data2.RepositoryModule
import app.di.AttestationModule
import app.di2.AppModule
import app.di4.createModule
import app.di5.appModule
import app.di7.DispatcherModule
import app.di7.StatusModule
import app.di3.KoinModules
import app.di6.FeatureModules
import app.error.ErrorModule
import app.network.di.NetworkModule
import app.remote.RemoteModules
import app.storage.impl.StoreModule
import app.timer.TimerModule
import app.token.AppModules
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module

object KoinBootstrap {
    /**
     * Entries are evaluated when this list is initialized. getModule(),
     * RepositoryModule.getModule() and createModule("1.0", "sampleacademy") are calls, so their
     * modules are built at this point.
     */
    private val modules: List<Module> = listOf(
        DispatcherModule.dispatcherModule,
        StoreModule.module,
        AttestationModule.module,
        AppModules.primaryModule,
        AppModule.module,
        CacheModule.module,
        AppModules.secondaryModule,
        TimerModule.timerModule,
        getModule(),
        ErrorModule.errorModule,
        NetworkModule.networkModule,
        KoinModules.viewModelModule,
        KoinModules.networkModule,
        StatusModule.repositoryModule,
        RepositoryModule.getModule(),
        DownloadModule.module,
        StatusModule.viewModelModule,
        RemoteModules.networkModule,
        RemoteModules.factoryModule,
        FeatureModules.downloadManagerModule,
        FeatureModules.featureModule,
        appModule,
        createModule("1.0", "sampleacademy")
    )

    /**
     * Starts the global Koin context; a second call while it is running makes startKoin throw.
     */
    fun start() {
        startKoin { configure(this) }
    }

    /**
     * Registers the whole module list, in its listed order, on the application being configured.
     */
    private fun configure(application: KoinApplication) {
        application.modules(modules)
    }
}
