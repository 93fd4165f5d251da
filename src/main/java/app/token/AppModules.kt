/*
 * Declares two Koin modules that register nothing, so loading them adds no bindings.
 */
package app.token

import org.koin.dsl.module

object AppModules {
    val primaryModule = module {
    }

    val secondaryModule = module {
    }
}
