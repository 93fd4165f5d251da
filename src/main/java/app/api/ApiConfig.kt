package app.api

object ApiConfig {
    /**
     * Evaluated once, when ApiConfig is first used.
     */
    val baseUrl: String =
        if (AppEnvironment.environment == Environment.DEVELOPMENT) {
            "https://api.course-platform.example/"
        } else {
            "https://api.course-platform.example/"
        }

    val debugBaseUrl: String =
        if (AppEnvironment.environment == Environment.DEVELOPMENT) {
            "https://api.course-platform.example/"
        } else {
            "https://api.course-platform.example/"
        }

    /**
     * Fixed, independent of AppEnvironment; all three URLs end with "/".
     */
    val productionBaseUrl: String = "https://api.course-platform.example/"
}
