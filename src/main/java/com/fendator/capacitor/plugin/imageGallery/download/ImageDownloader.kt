/*
 * Fetches an image with Coil and then either saves or shares the resulting bitmap through the
 * injected callbacks. download and share both go through enqueueDownloadRequest and differ only in
 * what runs on success and on failure. Saving runs inside a write-permission job and counts as
 * successful when a Uri comes back.
 */
package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import coil.ImageLoader
import coil.request.ImageRequest
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor

/**
 * ImageDownloader
 *
 * Downloads the passed image source, then performs a requested followup action.
 */
class ImageDownloader(
    private val imageLoader: ImageLoader,
    private val imageRequestBuilder: ImageRequest.Builder,
    private val offlineResourceManager: OfflineResourceManager,
    private val saveBitmapInContext: (bitmap: Bitmap) -> Uri?,
    private val shareBitmapInContext: (bitmap: Bitmap) -> Unit,
    private val writePermissionJobExecutor: () -> WritePermissionJobExecutor,
) {

    fun download(imageSource: ImageSource, onDownloadFinished: (Boolean) -> Unit) {
        enqueueDownloadRequest(
            imageSource = imageSource,
            onSuccess = { drawable -> saveBitmapWithPermission(drawable, onDownloadFinished) },
            onError = { onDownloadFinished(false) }
        )
    }

    fun share(imageSource: ImageSource) {
        enqueueDownloadRequest(
            imageSource = imageSource,
            onSuccess = this::shareBitmap,
            onError = {}
        )
    }

    /**
     * Reports false straight away when the result is not a BitmapDrawable or has no bitmap;
     * otherwise the outcome is reported from inside the permission job.
     */
    fun saveBitmapWithPermission(result: Drawable?, onSaveFinished: (Boolean) -> Unit) {
        val bitmapDrawable = result as? BitmapDrawable
        bitmapDrawable?.bitmap?.let { bitmap ->
            writePermissionJobExecutor().perform {
                val uri = saveBitmapInContext(bitmap)
                onSaveFinished(uri != null)
            }
        } ?: onSaveFinished(false)
    }

    /**
     * Results that are not bitmaps are dropped without notice, and share also ignores download
     * errors.
     */
    fun shareBitmap(result: Drawable?) {
        val bitmapDrawable = result as? BitmapDrawable
        bitmapDrawable?.bitmap?.let { bitmap ->
            shareBitmapInContext(bitmap)
        }
    }

    fun enqueueDownloadRequest(
        imageSource: ImageSource,
        onSuccess: (Drawable?) -> Unit,
        onError: () -> Unit,
    ) {
        // The same builder instance serves every request; each call sets its data and target again
        // before building.
        val imageRequest =
            imageRequestBuilder
                .data(imageSource.toImageRequestData(offlineResourceManager))
                .target(
                    onSuccess = onSuccess,
                    onError = { onError() }
                )
                .build()
        imageLoader.enqueue(imageRequest)
    }
}
