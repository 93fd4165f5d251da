/*
 * Holds one PushTokenStore for the process, created when the object is first accessed, and returns
 * that same instance to every caller.
 */
package app.di7

/**
 * Hands out the push token store. This JVM (desktop) build has no push service, so the
 * store has no push token and callers send an empty one.
 */
object ServiceLocator {
    private val pushTokenStore = PushTokenStore()

    fun getPushTokenStore(): PushTokenStore = pushTokenStore
}

/** The device's push token; none without a push service. */
class PushTokenStore {
    fun getToken(): String? = null
}
