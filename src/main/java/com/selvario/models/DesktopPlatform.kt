package com.selvario.models

import app.platform.Platform
import app.platform.PlatformDetector

/**
 * True only on Mac, Windows or Linux; any other platform is non-desktop.
 */
private val isDesktopOs: Boolean
    get() = PlatformDetector.currentPlatform() in setOf(
        Platform.Mac,
        Platform.Windows,
        Platform.Linux
    )

val isDesktop: Boolean
    get() = isDesktopOs
