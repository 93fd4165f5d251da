package app.api

object ApiConfig {
    /**
     * Evaluated once, when ApiConfig is first used. The system property "api.base.url" points
     * both base URLs at another server (a stand-in on this machine in runs and tests).
     */
    val baseUrl: String = System.getProperty("api.base.url") ?:
        if (AppEnvironment.environment == Environment.DEVELOPMENT) {
            "https://api.course-platform.example/"
        } else {
            "https://api.course-platform.example/"
        }

    val debugBaseUrl: String = System.getProperty("api.base.url") ?:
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
