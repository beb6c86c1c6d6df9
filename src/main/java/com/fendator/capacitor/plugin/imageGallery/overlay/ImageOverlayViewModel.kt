/*
 * Holds the display state of an image overlay and turns UI events into either callbacks supplied
 * at construction or updates of that state. All state changes go through copy on the
 * MutableStateFlow, and observers read the read-only uiState view. The top margin and top border
 * height are derived once, from status bar height and screen density, in a coroutine started at
 * creation.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.system.FendatorSystem
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ImageOverlayViewModel(
    val onBackPressed: () -> Unit,
    val onDownloadPressed: () -> Unit,
    val onSharePressed: () -> Unit,
) : ViewModel() {

    companion object {
        fun createWith(
            onBackPressed: () -> Unit,
            onDownloadPressed: () -> Unit,
            onSharePressed: () -> Unit,
        ): ImageOverlayViewModel =
            ImageOverlayViewModel(onBackPressed, onDownloadPressed, onSharePressed)

        private const val DEFAULT_OVERLAY_HEIGHT = 46
        private const val DEFAULT_STATUS_BAR_HEIGHT = 24
        private const val DEFAULT_SCREEN_DENSITY = 3.5F
    }

    private val _uiState = MutableStateFlow(ImageOverlayState())
    val uiState: StateFlow<ImageOverlayState> = _uiState.asStateFlow()

    /**
     * Set when a download press is forwarded and cleared only by a DownloadFinished event, so the
     * host must send that event or later download presses stay ignored.
     */
    private var isDownloading: Boolean = false

    init {
        viewModelScope.launch {
            emitStatusBarHeight()
        }
    }

    /**
     * Button events call the matching callback, while Set events rewrite state; a title of only
     * spaces is still stored but leaves isTitleVisible false.
     */
    fun onEvent(event: ImageOverlayEvent) {
        when (event) {
            is ImageOverlayEvent.BackButtonPressed -> onBackPressed()
            is ImageOverlayEvent.DownloadButtonPressed -> {
                // Ignore repeated presses while a download is still running
                if (isDownloading) return
                isDownloading = true
                onDownloadPressed()
            }
            is ImageOverlayEvent.ShareButtonPressed -> onSharePressed()
            is ImageOverlayEvent.DownloadFinished -> isDownloading = false
            is ImageOverlayEvent.SetTitle -> _uiState.update { it.copy(title = event.title, isTitleVisible = event.title.trim().isNotEmpty()) }
            is ImageOverlayEvent.SetShowDownloadButton -> _uiState.update { it.copy(isDownloadButtonVisible = event.isEnabled) }
            is ImageOverlayEvent.SetShowShareButton -> _uiState.update { it.copy(isShareButtonVisible = event.isEnabled) }
        }
    }

    private fun emitStatusBarHeight() {
        // Either value may be null, in which case a fixed default is used; the two fall back
        // independently.
        val screenDensity = FendatorSystem.screenDensity
            ?: DEFAULT_SCREEN_DENSITY
        val statusBarHeight = FendatorSystem.statusBarHeight
            ?: DEFAULT_STATUS_BAR_HEIGHT

        // With the defaults, 24 * 3.5 = 84 px of margin, and 46 * 3.5 = 161 plus 84 gives a 245 px
        // top border.
        val marginTop = (statusBarHeight * screenDensity).roundToInt()
        val topBorderHeight = (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt() + marginTop

        _uiState.update { currentState ->
            currentState.copy(
                marginTop = marginTop,
                topBorderHeight = topBorderHeight,
            )
        }
    }
}
