/*
 * Shows a PDF inside a modal dialog. open builds a gray frame that stacks a hidden PDFView, a
 * centered indeterminate progress bar and the given overlay, then opens the dialog. load then
 * passes a local file or a byte array to the PDFView. When rendering finishes, the progress bar
 * fades out, the PDF becomes visible and the callback fires; each tap toggles the overlay and the
 * status bar. open, load and close run inside onMainThread, and load must follow open because it
 * does nothing while the PDFView has no parent.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.hideWithAnimation
import com.fendator.capacitor.util.view.onMainThread

internal class InternalPdfView(
    private val hostActivity: Activity,
    internal val overlayView: ImageOverlayView,
    private val onPdfRenderingFinished: () -> Unit,
) {
    companion object {
        private const val PDF_VIEW_SPACING = 5
        private const val SHOW_HIDE_ANIMATION_DURATION = 300L

        const val PROGRESS_BAR_WIDTH = 80
        const val PROGRESS_BAR_HEIGHT = 80
        const val PROGRESS_BAR_MARGIN = 40

        fun createWith(
            hostActivity: Activity,
            overlayView: ImageOverlayView,
            onPdfRenderingFinished: () -> Unit = { },
        ) = InternalPdfView(hostActivity, overlayView, onPdfRenderingFinished)
    }

    private val pdfView = PDFView(hostActivity, null)
    private val progressBar = ProgressBar(hostActivity, null, android.R.attr.progressBarStyleSmall)
    private val wrapperLayout = FrameLayout(hostActivity)
    private val modalAlertDialog = ModalAlertDialog(true)

    /**
     * Starts true because open adds the overlay visible; each tap flips it.
     */
    private var overlayIsShown = true

    fun open() = onMainThread {
        wrapperLayout.setBackgroundColor(Color.GRAY)
        // Child order sets the stacking in the FrameLayout: PDF at the bottom, progress bar above
        // it, overlay on top.
        wrapperLayout.addView(pdfView)

        pdfView.setBackgroundColor(Color.TRANSPARENT)
        pdfView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // Stays hidden until onRender, so only the progress bar is seen while loading.
        pdfView.visibility = View.INVISIBLE
        pdfView.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        wrapperLayout.addView(progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        val progressBarLayoutParams = FrameLayout.LayoutParams(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT).apply {
            setMargins(
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN,
                PROGRESS_BAR_MARGIN,
            )
            gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        }
        progressBar.layoutParams = progressBarLayoutParams

        wrapperLayout.addView(overlayView)

        modalAlertDialog.open(wrapperLayout, hostActivity)
    }

    fun load(loadedFile: PdfPresenter.LoadedFile?) = onMainThread {
        // A null file, or a PDFView not yet attached because open has not run, makes this call do
        // nothing.
        if (pdfView.parent != null && loadedFile != null) {
            when (loadedFile) {
                is PdfPresenter.LoadedFile.Local -> pdfView.fromFile(loadedFile.file)
                is PdfPresenter.LoadedFile.InMemory -> pdfView.fromBytes(loadedFile.bytes)
            }.spacing(PDF_VIEW_SPACING).onRender { _ ->
                progressBar.hideWithAnimation()
                pdfView.visibility = View.VISIBLE
                onPdfRenderingFinished()
            }.onTap {
                toggleOverlay()
                // Returning true marks the tap as handled.
                true
            }.load()
        }
    }

    fun close() = onMainThread {
        modalAlertDialog.close()
    }

    private fun toggleOverlay() = onMainThread {
        if (overlayIsShown) {
            overlayIsShown = false

            modalAlertDialog.hideStatusBar()

            // Visibility changes only after the fade ends so the fade can be seen; the show branch
            // sets the listener to null so this end callback does not carry over to the fade-in.
            overlayView.animate()
                .alpha(0f)
                .setDuration(SHOW_HIDE_ANIMATION_DURATION)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        overlayView.visibility = View.INVISIBLE
                    }
                })
        } else {
            overlayIsShown = true

            modalAlertDialog.showStatusBar()

            // Made visible before fading in, because the fade-out left it INVISIBLE at alpha 0.
            overlayView.visibility = View.VISIBLE
            overlayView.animate()
                .alpha(1f)
                .setDuration(SHOW_HIDE_ANIMATION_DURATION)
                .setListener(null)
        }
    }
}
