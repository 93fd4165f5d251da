/*
 * Koin module: one shared PdfClient built from the auth-qualified dependency, plus PdfViewModel
 * created through its constructor.
 */
package app.di5

import app.annotation.PdfClient
import app.auth.NetworkModule
import app.pdfviewer.PdfViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val appModule = module {
    single<PdfClient> { PdfClient(get(qualifier = NetworkModule.authQualifier)) }
    viewModelOf(::PdfViewModel)
}
