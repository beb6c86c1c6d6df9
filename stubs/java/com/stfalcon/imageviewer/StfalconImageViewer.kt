// Stand-in for the modified com.stfalcon.imageviewer library, which no registry serves: only the
// members this app calls, written from its callers.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/**
 * Full-screen image viewer: a dialog with a horizontal pager of view holders, one per image, and an
 * optional overlay view drawn on top of it. Built and shown through [Builder].
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val context = builder.context
    private val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar)
    private val pager = ViewPager2(context)
    private val adapter = PagerAdapter()

    /**
     * The page reported last; the start position counts as reported.
     */
    private var currentPosition = builder.startPosition
    private var isStatusBarShown = !builder.isStatusBarHidden

    private fun show() {
        pager.adapter = adapter
        builder.imagesMarginRes?.let { marginRes ->
            pager.setPageTransformer(MarginPageTransformer(context.resources.getDimensionPixelSize(marginRes)))
        }
        pager.setCurrentItem(builder.startPosition, false)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The pager may select the current page again (e.g. on its first layout); only
                // changes are reported.
                if (position == currentPosition) return
                currentPosition = position
                adapter.updateVisibility()
                builder.onImageChange?.invoke(position)
            }
        })

        val rootLayout = FrameLayout(context)
        rootLayout.setBackgroundColor(Color.BLACK)
        rootLayout.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        builder.overlayView?.let { rootLayout.addView(it) }

        dialog.setContentView(rootLayout)
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog.setOnDismissListener { builder.onDismiss?.invoke() }
        setStatusBarShown(isStatusBarShown)
        dialog.show()
    }

    /**
     * Dismisses the viewer; the dismiss listener runs.
     */
    fun close() {
        dialog.dismiss()
    }

    private fun setStatusBarShown(isShown: Boolean) {
        val window = dialog.window ?: return
        isStatusBarShown = isShown
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (isShown) {
            insetsController.show(WindowInsetsCompat.Type.statusBars())
        } else {
            insetsController.hide(WindowInsetsCompat.Type.statusBars())
        }
    }

    private class PageHolder<T>(
        val viewHolder: DefaultViewHolder<T>,
        val imageView: ImageView,
    ) : RecyclerView.ViewHolder(viewHolder.itemView) {
        var boundPosition = RecyclerView.NO_POSITION
    }

    private inner class PagerAdapter : RecyclerView.Adapter<PageHolder<T>>() {
        private val holders = mutableListOf<PageHolder<T>>()

        override fun getItemCount(): Int = builder.images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder<T> {
            val imageView = ImageView(parent.context)
            val viewHolder = builder.viewHolderFactory(imageView)
            // The pager requires every page to fill it.
            viewHolder.itemView.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            if (builder.isStatusBarToggledOnTap) {
                viewHolder.itemView.setOnClickListener { setStatusBarShown(!isStatusBarShown) }
            }
            return PageHolder(viewHolder, imageView).also { holders.add(it) }
        }

        override fun onBindViewHolder(holder: PageHolder<T>, position: Int) {
            val image = builder.images[position]
            holder.boundPosition = position
            builder.imageLoader.loadImage(holder.imageView, image)
            holder.viewHolder.bind(position, image)
            holder.viewHolder.setIsVisible(position == currentPosition)
        }

        fun updateVisibility() {
            holders.forEach { it.viewHolder.setIsVisible(it.boundPosition == currentPosition) }
        }
    }

    /**
     * Collects the images, how to load them and how to build their pages, plus the viewer's
     * options; [show] builds the viewer and shows it.
     */
    class Builder<T>(
        internal val context: Context,
        internal val images: List<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderFactory: (ImageView) -> DefaultViewHolder<T>,
    ) {
        internal var startPosition = 0
        @DimenRes
        internal var imagesMarginRes: Int? = null
        internal var onDismiss: (() -> Unit)? = null
        internal var onImageChange: ((position: Int) -> Unit)? = null
        internal var isStatusBarHidden = true
        internal var overlayView: View? = null
        internal var isStatusBarToggledOnTap = false

        fun withStartPosition(position: Int) = apply { startPosition = position }

        /**
         * Space between two pages while paging.
         */
        fun withImagesMargin(@DimenRes marginRes: Int) = apply { imagesMarginRes = marginRes }

        /**
         * Runs whenever the viewer goes away: closed, back pressed or dismissed otherwise.
         */
        fun withDismissListener(onDismiss: () -> Unit) = apply { this.onDismiss = onDismiss }

        /**
         * Gets the index of the page shown after each page change.
         */
        fun withImageChangeListener(onImageChange: (position: Int) -> Unit) =
            apply { this.onImageChange = onImageChange }

        fun withHiddenStatusBar(isHidden: Boolean) = apply { isStatusBarHidden = isHidden }

        /**
         * View drawn over the pages, filling the viewer.
         */
        fun withOverlayView(view: View?) = apply { overlayView = view }

        /**
         * When true, a tap on a page shows or hides the status bar.
         */
        fun withStatusBarVisibilityToggledOnTap(isToggled: Boolean) =
            apply { isStatusBarToggledOnTap = isToggled }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.show() }
    }

    private companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
