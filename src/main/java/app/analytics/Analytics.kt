/*
 * Analytics event calls that accept their arguments and do nothing.
 */
package app.analytics

object Analytics {
    object Events {
        fun setEnabled(enabled: Boolean) {}
        fun track(eventName: String) {}
        fun trackWithValue(eventName: String, value: String) {}
    }
}
