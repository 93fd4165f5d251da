package app.di7

/**
 * Hands out the push-messaging session store. This JVM (desktop) build has no push service, so the
 * store has no push token and callers send an empty one.
 */
object ServiceLocator {
    private val sessionStore = PushTokenStore()

    fun getSessionStore(): PushTokenStore = sessionStore
}

/** The device's push token; none without a push service. */
class PushTokenStore {
    fun getToken(): String? = null
}
