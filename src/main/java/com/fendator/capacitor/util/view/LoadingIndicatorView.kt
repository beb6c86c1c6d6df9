package com.fendator.capacitor.util.view

/**
 * A loading indicator that can be shown and hidden from any thread.
 */
interface LoadingIndicatorView {

    fun show()

    fun hide()
}
