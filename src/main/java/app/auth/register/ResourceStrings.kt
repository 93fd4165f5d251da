package app.auth.register

object ResourceStrings {

    var title: String = ""
        private set

    var subtitle: String = ""
        private set

    var buttonText: String = ""
        private set

    var message: String = ""
        private set

    var hint: String = ""
        private set

    /**
     * Nullable but starts as false, so readers must treat null as distinct from false.
     */
    var enabled: Boolean? = false
        private set


}
