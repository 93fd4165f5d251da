/*
 * Lists the two runtime environments that AppEnvironment and ApiConfig choose between.
 */
package app.api

enum class Environment {
    DEVELOPMENT,
    PRODUCTION,
}
