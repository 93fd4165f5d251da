/*
 * Reports whether the current platform is Mac, Windows or Linux; the getter calls
 * currentPlatform() again on every read.
 */
package com.selvario.models

import app.platform.Platform
import app.platform.currentPlatform

private val isDesktopOs: Boolean
    get() = currentPlatform() in setOf(
        Platform.Mac,
        Platform.Windows,
        Platform.Linux
    )

val isDesktop: Boolean
    get() = isDesktopOs
