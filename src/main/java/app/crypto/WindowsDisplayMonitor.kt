/*
 * Answers display questions through user32's GetSystemMetrics: countDisplays asks for the monitor
 * count, and hasExternalDisplay treats any count above one as an external display in use.
 */
package app.crypto

import com.sun.jna.platform.win32.User32

/**
 * Pure-JNA display queries on Windows (user32), used by DisplayMonitorBridge when
 * SaralDisplayMonitor.dll is not available.
 */
object WindowsDisplayMonitor {
    private const val SM_CMONITORS = 80

    /** Number of display monitors on the desktop. */
    fun countDisplays(): Int = User32.INSTANCE.GetSystemMetrics(SM_CMONITORS)

    /** True when a display besides the primary one is active, i.e. an external display is in use. */
    fun hasExternalDisplay(): Boolean = countDisplays() > 1
}
