/*
 * Builds a new Koin module on each call that binds DownloadProgressRepository to a single
 * StubDownloadProgressRepository.
 */
package app.data2

import org.koin.core.module.Module
import org.koin.dsl.module

object RepositoryModule {
    fun getModule(): Module {
        return module {
            single<DownloadProgressRepository> {
                StubDownloadProgressRepository()
            }
        }
    }
}
