/*
 * Koin module that provides one shared DownloadStore instance.
 */
package app.data2

import org.koin.core.module.Module
import org.koin.dsl.module

object DownloadModule {
    val module: Module = module {
        single<DownloadStore> { DownloadStore() }
    }
}
