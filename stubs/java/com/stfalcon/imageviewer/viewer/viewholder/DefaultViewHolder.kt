// Stand-in for the modified com.stfalcon.imageviewer library, which no registry serves: only the
// members this app calls, written from its callers.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View

/**
 * Holds the view of one viewer page; [itemView] is what the pager shows for that page.
 */
abstract class DefaultViewHolder<T>(val itemView: View) {
    /**
     * Shows [image], the item at [position]; holders are reused across pages.
     */
    abstract fun bind(position: Int, image: T)

    /**
     * Called with true when this holder's page becomes the current one, false when it stops being.
     */
    abstract fun setIsVisible(isVisible: Boolean)
}
