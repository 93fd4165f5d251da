package app.api

/**
 * App-wide runtime environment (development vs. production).
 */
object AppEnvironment {
    /**
     * Fixed at PRODUCTION; ApiConfig reads this on first use.
     */
    val environment: Environment = Environment.PRODUCTION
}
