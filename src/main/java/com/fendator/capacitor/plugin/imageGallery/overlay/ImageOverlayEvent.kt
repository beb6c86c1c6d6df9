package com.fendator.capacitor.plugin.imageGallery.overlay

/**
 * Represents events relevant for the ImageOverlayView.
 */
sealed class ImageOverlayEvent {
    /**
     * Button presses flow from the view to the view model; only SetTitle, SetShowShareButton and
     * SetShowDownloadButton change the view, through the view model's uiState.
     */
    data object ShareButtonPressed : ImageOverlayEvent()
    data object DownloadButtonPressed : ImageOverlayEvent()
    data object DownloadFinished : ImageOverlayEvent()
    data object BackButtonPressed : ImageOverlayEvent()
    data class SetTitle(val title: String) : ImageOverlayEvent()
    data class SetShowShareButton(val isEnabled: Boolean) : ImageOverlayEvent()
    data class SetShowDownloadButton(val isEnabled: Boolean) : ImageOverlayEvent()
}
