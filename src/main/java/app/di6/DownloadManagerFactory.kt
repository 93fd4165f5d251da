/*
 * Builds a DownloadManager for Koin from two scope lookups plus six injection parameters read by
 * index, params[0] through params[5]; a caller that passes fewer than six values makes create fail
 * at the first missing index.
 */
package app.di6

import app.bookmarks.DownloadManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DownloadManagerFactory : Function2<Scope, ParametersHolder, DownloadManager> {
    /**
     * The store and the ContentApiClient come from Koin; the stats flow and the screen's
     * callbacks come from the parameters, in constructor order.
     */
    fun create(scope: Scope, params: ParametersHolder): DownloadManager =
        DownloadManager(scope.get(), params[0], scope.get(), params[1], params[2], params[3], params[4], params[5])

    override fun invoke(scope: Scope, params: ParametersHolder): DownloadManager = create(scope, params)
}
