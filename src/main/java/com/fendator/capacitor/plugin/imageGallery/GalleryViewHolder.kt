/*
 * Renders one gallery page for the image viewer library as a frame holding the image, a small
 * centered spinner and a white error text. buildViewHolder assembles that frame and creates the
 * holder. Each bind resets the three views and starts an asynchronous Coil load. A successful load
 * hides the spinner; a failed one also hides the image and shows the error text. The request data
 * comes from the item's source together with the offline resource manager.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/**
 * Shows a single gallery image with a loading spinner and an error text if loading fails.
 */
class GalleryViewHolder(
    parentView: View,
    private val imageView: ImageView,
    private val progressBar: ProgressBar,
    private val errorTextView: TextView,
    private val offlineResourceManager: OfflineResourceManager,
) : DefaultViewHolder<GalleryItem>(parentView) {

    /**
     * Holds the visibility last passed to setIsVisible.
     */
    private var isActive: Boolean = false
    private var currentItem: GalleryItem? = null

    /**
     * Visibility is reset on every bind so that an error state left on this holder by an earlier
     * item does not carry over to the new one.
     */
    override fun bind(position: Int, image: GalleryItem) {
        currentItem = image
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        errorTextView.visibility = View.INVISIBLE
        loadImage(
            image.source,
            onSuccess = { progressBar.visibility = View.GONE },
            onError = {
                progressBar.visibility = View.GONE
                imageView.visibility = View.GONE
                errorTextView.visibility = View.VISIBLE
            }
        )
    }

    /**
     * Enqueues the request rather than running it, so this returns at once and the callbacks run
     * when Coil finishes; crossfade fades the loaded result into the image view.
     */
    private fun loadImage(
        source: ImageSource,
        onSuccess: () -> Unit = {},
        onError: () -> Unit = {},
    ) {
        val context = imageView.context
        val request = ImageRequest.Builder(context)
            .data(source.toImageRequestData(offlineResourceManager))
            .target(imageView)
            .crossfade(true)
            .listener(
                onError = { _, _ -> onError() },
                onSuccess = { _, _ -> onSuccess() }
            )
            .build()
        Coil.imageLoader(context).enqueue(request)
    }

    /**
     * Repeated calls with an unchanged value return early, so isActive only changes when the
     * visibility actually flips.
     */
    override fun setIsVisible(isVisible: Boolean) {
        if (isVisible == isActive) return

        isActive = isVisible
    }

    companion object {
        /**
         * Wraps the image view in a layout together with a centered spinner and an error text.
         */
        fun buildViewHolder(
            imageView: ImageView,
            offlineResourceManager: OfflineResourceManager,
        ): GalleryViewHolder {
            // Children are added in this order, so the error text is drawn over the spinner, and
            // the spinner over the image.
            val parent = FrameLayout(imageView.context)
            val spinner = ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall)
            spinner.isIndeterminate = true
            val textView = TextView(imageView.context)
            textView.text = "Failed to load image."
            textView.textSize = 20F
            textView.gravity = Gravity.CENTER
            textView.setTextColor(Color.WHITE)
            parent.addView(imageView)
            parent.addView(spinner)
            parent.addView(textView)

            // LayoutParams takes raw pixels, so the spinner is 80 by 80 pixels with 40 pixels of
            // margin on each side, whatever the screen density.
            val defaultWidthHeight = 80
            val defaultMargin = 40
            val loadingParams = FrameLayout.LayoutParams(defaultWidthHeight, defaultWidthHeight)
            loadingParams.setMargins(
                /* left = */ defaultMargin,
                /* top = */ defaultMargin,
                /* right = */ defaultMargin,
                /* bottom = */ defaultMargin
            )
            loadingParams.gravity = Gravity.CENTER
            spinner.layoutParams = loadingParams

            // The text fills the frame inside a 40 pixel margin, and its own gravity centers the
            // words, so a long message wraps within that box.
            val textParams = FrameLayout.LayoutParams(
                /* width = */ FrameLayout.LayoutParams.MATCH_PARENT,
                /* height = */ FrameLayout.LayoutParams.MATCH_PARENT,
                /* gravity = */ Gravity.CENTER,
            )
            textParams.setMargins(
                /* left = */ defaultMargin,
                /* top = */ defaultMargin,
                /* right = */ defaultMargin,
                /* bottom = */ defaultMargin
            )
            textView.layoutParams = textParams

            return GalleryViewHolder(parent, imageView, spinner, textView, offlineResourceManager)
        }
    }
}
