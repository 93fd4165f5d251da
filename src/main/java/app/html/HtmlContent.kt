package app.html

import bq.ContextProvider
import bq.DataSource
import bw.OtpArgsResolver
import com.selvario.home.navigation.HtmlViewer

/**
 * Without a context provider or resolved arguments, both fields fall back to fixed placeholder
 * text.
 */
class HtmlContent(contextProvider: ContextProvider? = null) : DataSource() {

    val description: String =
        contextProvider
            ?.let { OtpArgsResolver.resolve<HtmlViewer>(it)?.title }
            ?: "Description"

    val content: String =
        contextProvider
            ?.let { OtpArgsResolver.resolve<HtmlViewer>(it)?.html }
            ?: "Not got any content"

}
