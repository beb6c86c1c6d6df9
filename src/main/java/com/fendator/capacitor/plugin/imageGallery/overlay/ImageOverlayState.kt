package com.fendator.capacitor.plugin.imageGallery.overlay

/**
 * UI state of the ImageOverlayView, kept by the ImageOverlayViewModel.
 *
 * Both buttons start visible, as the overlay's buttons are until the view model is told otherwise.
 */
data class ImageOverlayState(
    val title: String = "",
    val isTitleVisible: Boolean = false,
    val isDownloadButtonVisible: Boolean = true,
    val isShareButtonVisible: Boolean = true,
    /**
     * Status bar height in pixels.
     */
    val marginTop: Int = 0,
    /**
     * Overlay bar height plus the status bar height, in pixels.
     */
    val topBorderHeight: Int = 0,
)
