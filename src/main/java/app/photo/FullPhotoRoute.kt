package app.photo

import bq.ContextProvider
import bq.DataSource
import bw.OtpArgsResolver
import com.selvario.home.navigation.FullPhoto

class FullPhotoRoute(contextProvider: ContextProvider) : DataSource() {

    /**
     * Read once when the route is built, from the FullPhoto navigation arguments.
     */
    val photoUrl: String = OtpArgsResolver.resolve<FullPhoto>(contextProvider).imageUrl
}
