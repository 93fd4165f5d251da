/*
 * Lists the platforms that currentPlatform and isMobilePlatform compare against.
 */
package app.platform

enum class Platform { Android, Ios, Mac, Windows, Linux, Web }
