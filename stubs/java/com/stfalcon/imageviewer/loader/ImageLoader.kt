// Stand-in for the modified com.stfalcon.imageviewer library, which no registry serves: only the
// members this app calls, written from its callers.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

/**
 * Loads an image into the image view of a page, right before the page's view holder is bound.
 */
fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
