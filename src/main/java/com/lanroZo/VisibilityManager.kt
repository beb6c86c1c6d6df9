package com.lanroZo

/**
 * Tracks whether the app's page is in the foreground, counted from the Parse plugin's resume and
 * pause.
 */
object VisibilityManager {
    private var resumedCount = 0

    val isVisible: Boolean
        get() = resumedCount > 0

    fun countResumed() {
        resumedCount++
    }

    fun countPaused() {
        resumedCount--
    }
}
