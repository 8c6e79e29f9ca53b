package uz.clubtime.core.util

/**
 * Lets shared code call bringToForeground on desktop without a platform check.
 */
class DesktopAppForegrounder : AppForegrounder {
    override fun bringToForeground() { /* na desktope nichego ne delaet */ }
}
