package com.fendator.capacitor.plugin.imageGallery

import androidx.annotation.StringRes
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

/**
 * Shows the gallery items full screen with the overlay, as driven by the ImageGalleryPresenter.
 */
interface GalleryLauncherView {
    /**
     * Opens the gallery at [startPosition]; [onImageChanged] gets the index of each page shown.
     */
    fun launchGallery(
        items: List<GalleryItem>,
        startPosition: Int,
        onImageChanged: (position: Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit,
    )

    fun setImageDescription(title: String)

    fun enableDownloadButton(isEnabled: Boolean)

    fun enableShareButton(isEnabled: Boolean)

    /**
     * Lets the overlay take download presses again.
     */
    fun notifyDownloadFinished()

    /**
     * Takes a string resource id, not text.
     */
    fun toast(@StringRes resourceId: Int)
}
