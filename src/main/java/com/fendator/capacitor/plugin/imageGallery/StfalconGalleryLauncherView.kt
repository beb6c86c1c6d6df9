/*
 * Opens a full-screen image viewer over the given activity and lets the caller drive its overlay
 * afterwards. launchGallery builds an ImageOverlayViewModel and an ImageOverlayView on the main
 * thread and hands them to a StfalconImageViewer. It keeps the viewer so that the overlay's back
 * action can close it. The other methods send title, button and download-state changes into that
 * same view model as events, so they need launchGallery to have run first. Screen orientation is
 * unlocked while the viewer is open and restored when it is dismissed.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.pm.ActivityInfo
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayViewModel
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.activity.deviceHasNotch
import com.fendator.capacitor.util.activity.toast
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StfalconGalleryLauncherView(
    private val activity: AppCompatActivity,
    private val offlineResourceManager: OfflineResourceManager
) : GalleryLauncherView {

    /**
     * Creates the GalleryViewHolder that the viewer uses for each page's ImageView, and passes it
     * the offline resource manager.
     */
    private val viewHolderLoader: (ImageView) -> GalleryViewHolder = { imageView ->
        GalleryViewHolder.buildViewHolder(imageView, offlineResourceManager)
    }

    /**
     * Set on each launch and read by the overlay's back action to close the viewer that is
     * currently showing.
     */
    private var imageViewer: StfalconImageViewer<GalleryItem>? = null
    private var overlayView: ImageOverlayView? = null

    /**
     * Assigned only inside the launched coroutine, so calling any setter or notifyDownloadFinished
     * before that coroutine has run throws UninitializedPropertyAccessException.
     */
    private lateinit var imageOverlayViewModel: ImageOverlayViewModel

    override fun launchGallery(
        items: List<GalleryItem>,
        startPosition: Int,
        onImageChanged: (position: Int) -> Unit,
        onDownloadPressed: () -> Unit,
        onSharePressed: () -> Unit,
    ) {
        // Runs on the main dispatcher because it touches the activity and builds views;
        // launchGallery itself returns before the viewer is shown.
        CoroutineScope(Dispatchers.Main).launch {
            // Saved so the dismiss listener can restore it; while the viewer is open, orientation
            // follows the user's preference.
            val originalOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER

            imageOverlayViewModel = ImageOverlayViewModel(
                onBackPressed = {
                    // When closing the view the [dismiss listener] will be called.
                    // Inside there we restore orientation.
                    imageViewer?.close()
                },
                onDownloadPressed = onDownloadPressed,
                onSharePressed = onSharePressed,
            )
            overlayView = ImageOverlayView(
                viewModel = imageOverlayViewModel,
                context = activity
            )

            // simulate onChange event to display current index in viewer
            onImageChanged(startPosition)


            // The ImageLoader lambda ignores both of its arguments, so nothing is loaded through
            // it; each page's content comes from the view holders made by viewHolderLoader.
            // Tapping toggles the status bar only when deviceHasNotch returns false.
            imageViewer = StfalconImageViewer.Builder<GalleryItem>(
                context = activity,
                images = items,
                imageLoader = ImageLoader { _, _ -> }
            ) { imageView -> viewHolderLoader(imageView) }
                .withStartPosition(startPosition)
                .withImagesMargin(R.dimen.image_card_padding)
                .withDismissListener {
                    // Restores the orientation captured at the start of this same launch.
                    activity.requestedOrientation = originalOrientation
                }
                .withImageChangeListener(onImageChanged)
                .withHiddenStatusBar(false)
                .withOverlayView(overlayView)
                /**
                 * We determine the status bar based on the existence of the "notch" here.
                 * */
                .withStatusBarVisibilityToggledOnTap(!activity.deviceHasNotch())
                .show()

        }
    }

    /**
     * Each of these methods forwards one ImageOverlayEvent to the view model created by the most
     * recent launch.
     */
    override fun setImageDescription(title: String) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetTitle(title))
    }

    override fun enableDownloadButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowDownloadButton(isEnabled))
    }

    override fun enableShareButton(isEnabled: Boolean) {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.SetShowShareButton(isEnabled))
    }

    override fun notifyDownloadFinished() {
        imageOverlayViewModel.onEvent(ImageOverlayEvent.DownloadFinished)
    }

    override fun toast(resourceId: Int) {
        // Looks up the string resource in the activity before showing it as a toast.
        activity.toast(activity.resources.getString(resourceId))
    }
}
