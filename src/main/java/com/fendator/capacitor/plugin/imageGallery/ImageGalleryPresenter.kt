/*
 * Turns the plugin's JSON image list into gallery items and drives a launcher view. It picks the
 * start page, updates the title and button states whenever the page changes, and sends download
 * and share presses to a downloader. The current page is kept in a local variable that the
 * page-change callback writes and the press callbacks read. build wires the parts from a Capacitor
 * bridge: a Stfalcon-based launcher, a Coil-backed downloader and an offline resource manager.
 */
package com.fendator.capacitor.plugin.imageGallery

import coil.Coil
import coil.request.ImageRequest
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.imageGallery.download.saveImage
import com.fendator.capacitor.plugin.imageGallery.download.share.ShareCompatFileSharer
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import org.json.JSONObject

class ImageGalleryPresenter(
    val galleryLauncherView: GalleryLauncherView,
    val imageDownloader: ImageDownloader,
    private val offlineResourceManager: OfflineResourceManager,
) {

    fun openGallery(
        images: List<JSONObject>,
        displayIndex: Int?,
        showDownloadButton: Boolean?,
        showShareButton: Boolean?
    ) {
        val galleryItems = images.map { GalleryItem.build(it, offlineResourceManager) }
        // A missing or negative index becomes 0, e.g. null -> -1 -> 0 and -3 -> 0; an index past
        // the end becomes the last.
        var currentPosition = (displayIndex ?: -1).coerceAtMost(galleryItems.lastIndex).coerceAtLeast(0)
        // True when either flag is true; for example, share true with download null still enables
        // the download button on non-GIF pages.
        val optionsEnabled = showShareButton ?: false || showDownloadButton ?: false
        // The callbacks capture currentPosition, so after a swipe to index 2 a download or share
        // press acts on galleryItems[2]. GIF pages have both buttons disabled.
        galleryLauncherView.launchGallery(
            items = galleryItems,
            startPosition = currentPosition,
            onImageChanged = { index ->
                currentPosition = index
                val item = galleryItems[index]
                val currentItemIsGif = item.type === GalleryItemType.GIF_IMAGE
                galleryLauncherView.setImageDescription(galleryItems[index].title)
                galleryLauncherView.enableDownloadButton(optionsEnabled && !currentItemIsGif)
                galleryLauncherView.enableShareButton(showShareButton == true && !currentItemIsGif)
            },
            onDownloadPressed = { downloadImage(galleryItems[currentPosition].source) },
            onSharePressed = { imageDownloader.share(galleryItems[currentPosition].source) }
        )
    }

    fun downloadImage(source: ImageSource) {
        // The downloader reports success or failure through this callback, which shows the
        // matching toast and then tells the view that the download has ended.
        imageDownloader.download(source) { success ->
            galleryLauncherView.toast(if (success) R.string.ImageDownloadSuccess else R.string.ImageDownloadFailure)
            galleryLauncherView.notifyDownloadFinished()
        }
    }

    companion object {
        fun build(bridge: Bridge): ImageGalleryPresenter {
            val offlineResourceManager = AndroidOfflineResourceManager.build(bridge)
            val galleryView = StfalconGalleryLauncherView(bridge.activity, offlineResourceManager)
            // Saving and sharing are passed in as functions bound to the activity; the permission
            // executor is created anew each time its lambda is invoked.
            val downloader = ImageDownloader(
                imageLoader = Coil.imageLoader(bridge.activity),
                imageRequestBuilder = ImageRequest.Builder(bridge.activity),
                offlineResourceManager = offlineResourceManager,
                saveBitmapInContext = { saveImage(it, bridge.activity) },
                shareBitmapInContext = ShareCompatFileSharer(bridge.activity)::share,
                writePermissionJobExecutor = { WritePermissionJobExecutor(bridge.activity) }
            )
            return ImageGalleryPresenter(
                galleryView,
                downloader,
                AndroidOfflineResourceManager.build(bridge)
            )
        }
    }

}
