/*
 * Builds, in code, a full-screen overlay: a content bar holding a back button, a share button and
 * a download button, and a title text pinned to the bottom edge. Each button click is forwarded to
 * ImageOverlayViewModel.onEvent, and the view reads the title and the share and download
 * visibility back from the view model's uiState. The children are built in a fixed order in init,
 * with the download button before the share button, because the share button is placed against the
 * download button. State collection starts only after every lateinit button exists, so the
 * collector never reads an uninitialized field.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fendator.capacitor.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * ImageOverlayView is an overlay that shows share button,
 * download button, back button and the image title.
 */
class ImageOverlayView @JvmOverloads constructor(
    private val viewModel: ImageOverlayViewModel,
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val contentViewLayout = ConstraintLayout(context)
    private val imageTitleTextView = TextView(context)

    /**
     * Assigned in addDownloadButton and addShareButton during init; reading them before those
     * calls would throw UninitializedPropertyAccessException.
     */
    private lateinit var downloadButton: ImageButton
    private lateinit var shareButton: ImageButton

    /**
     * The order matters: addShareButton checks whether downloadButton is initialized, and the
     * collector below writes to both buttons.
     */
    init {
        configureContentView()
        configureTitleTextView()
        configureBackButton()
        addDownloadButton()
        addShareButton()

        // The state is only collected when the context is a LifecycleOwner; otherwise title and
        // button visibility stay at their initial values.
        val lifecycleOwner = context as? LifecycleOwner
        // lifecycleScope is cancelled when the owner is destroyed, which also ends the collection.
        lifecycleOwner?.lifecycleScope?.launch {
            // Collection runs only while STARTED and restarts on each return to STARTED, so
            // updates arriving while stopped are applied when it restarts.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A StateFlow hands over its current state first, so a title or button state set
                // before collection starts still shows; collectLatest keeps only the newest state.
                viewModel.uiState.collectLatest { state ->
                    imageTitleTextView.text = state.title
                    // GONE rather than INVISIBLE frees the space; ConstraintLayout collapses a
                    // gone download button to a point at the end edge, so the share button then
                    // moves to the end.
                    shareButton.visibility = if (state.isShareButtonVisible) View.VISIBLE else View.GONE
                    downloadButton.visibility = if (state.isDownloadButtonVisible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * The overlay fills its parent, and the content bar takes the full width with a height of 0,
     * which ConstraintLayout reads as match-constraint.
     */
    private fun configureContentView() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // ConstraintSet connects views by id, so every constrained child needs one; generateViewId
        // keeps the id from clashing with ids already in use.
        contentViewLayout.id = generateViewId()
        contentViewLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        contentViewLayout.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        contentViewLayout.setBackgroundColor(BACKGROUND_COL)
        addView(contentViewLayout)
    }

    private fun configureTitleTextView() {
        // A fixed resource id is used here instead of a generated one.
        imageTitleTextView.id = R.id.image_overlay_tv_image_title
        imageTitleTextView.setTextColor(IMAGE_TITLE_TINT)
        imageTitleTextView.setBackgroundColor(BACKGROUND_COL)
        imageTitleTextView.setPadding(TITLE_PADDING_HOR, TITLE_PADDING_TOP, TITLE_PADDING_HOR, TITLE_PADDING_BOTTOM)
        imageTitleTextView.textAlignment = TEXT_ALIGNMENT_CENTER
        imageTitleTextView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The view has to be added before clone, or the cloned set would hold no entry for it.
        addView(imageTitleTextView)
        val constraintSet = ConstraintSet()
        // clone copies the current constraints of every child, so applyTo keeps the earlier ones
        // while adding the new connections.
        constraintSet.clone(this)
        constraintSet.connect(imageTitleTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(imageTitleTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        // Pinned to start, end and bottom, the title spans the width and rests on the bottom edge.
        constraintSet.connect(imageTitleTextView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(this)
    }

    private fun configureBackButton() {
        val backButton = ImageButton(context)
        backButton.id = generateViewId()
        // Only raises BackButtonPressed; whatever closes the overlay happens in the view model.
        backButton.setOnClickListener {
            viewModel.onEvent(ImageOverlayEvent.BackButtonPressed)
        }
        backButton.setImageResource(R.drawable.ic_baseline_close)
        backButton.setColorFilter(Color.WHITE)
        backButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        backButton.contentDescription = backButton.context.getString(R.string.CloseButtonTitle)
        backButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        contentViewLayout.addView(backButton)

        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        constraintSet.connect(backButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(backButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.applyTo(this)
    }

    /**
     * Places the download button at the top end corner of the content bar.
     */
    private fun addDownloadButton() {
        downloadButton = ImageButton(context)
        downloadButton.id = View.generateViewId()
        downloadButton.contentDescription = downloadButton.context.getString(R.string.DownloadButtonTitle)
        downloadButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        downloadButton.setImageResource(R.drawable.download_icon)
        downloadButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        downloadButton.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        // setColorFilter tints the drawable white and leaves the transparent background as is.
        downloadButton.setColorFilter(DOWNLOAD_END_TINT)
        downloadButton.setOnClickListener { viewModel.onEvent(ImageOverlayEvent.DownloadButtonPressed) }
        contentViewLayout.addView(downloadButton)

        val constraintSet = ConstraintSet()
        // Clones contentViewLayout rather than the overlay, because the button is a child of the
        // bar.
        constraintSet.clone(contentViewLayout)
        constraintSet.connect(downloadButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(downloadButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.applyTo(contentViewLayout)
    }

    private fun addShareButton() {
        shareButton = ImageButton(context)
        shareButton.id = View.generateViewId()
        shareButton.contentDescription = shareButton.context.getString(R.string.ShareButtonTitle)
        shareButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        shareButton.setImageResource(R.drawable.share_icon)
        shareButton.setColorFilter(DOWNLOAD_END_TINT)
        shareButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        shareButton.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        shareButton.setOnClickListener { viewModel.onEvent(ImageOverlayEvent.ShareButtonPressed) }
        contentViewLayout.addView(shareButton)

        val constraintSet = ConstraintSet()
        constraintSet.clone(contentViewLayout)
        constraintSet.connect(shareButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        // With the init order, downloadButton is always initialized here, so the share button sits
        // directly at the start of the download button; the else branch puts it at the end edge
        // instead.
        if (::downloadButton.isInitialized) {
            // A margin of 0 keeps the two buttons flush.
            constraintSet.connect(shareButton.id, ConstraintSet.END, downloadButton.id, ConstraintSet.START, 0)
        } else {
            constraintSet.connect(shareButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        constraintSet.applyTo(contentViewLayout)
    }

    companion object {
        /**
         * Passes only the view model and context, so attrs is null and defStyleAttr is 0 through
         * the JvmOverloads defaults.
         */
        fun createWith(viewModel: ImageOverlayViewModel, context: Context): ImageOverlayView {
            return ImageOverlayView(viewModel, context)
        }

        /**
         * setPadding takes raw pixels, so these paddings are not scaled for screen density.
         */
        private const val HOR_PADDING = 50
        private const val VER_PADDING = 0

        private const val TITLE_PADDING_TOP = 3
        private const val TITLE_PADDING_BOTTOM = 60
        private const val TITLE_PADDING_HOR = 15

        @ColorInt
        private const val BACKGROUND_COL: Int = 0x66000000

        @ColorInt
        private const val CONTAINER_BACKGROUND_COL: Int = Color.TRANSPARENT
        @ColorInt
        private const val DOWNLOAD_END_TINT: Int = Color.WHITE
        @ColorInt
        private const val IMAGE_TITLE_TINT: Int = Color.WHITE
    }
}
