/*
 * Shows a mini player docked under the host view while the view model reports a connection, and
 * removes it when the connection drops. `initialize` starts two collectors in the view model's
 * scope. Player states add or remove the view and are forwarded to it, while playback states are
 * only forwarded. The `miniPlayerIsShown` flag lets each add or remove act once per transition.
 * The view changes are posted through `executeOnMainThread`.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.view.dpToPixel
import com.fendator.capacitor.util.view.executeOnMainThread
import kotlinx.coroutines.launch

class PodcastPlayerContainerView(
    private val viewModel: PodcastViewModel,
    private val hostView: View,
    private val context: Context
) {
    private var miniPlayerIsShown: Boolean = false
    /**
     * Null when the host is not laid out in a CoordinatorLayout; the margin updates are then
     * skipped.
     */
    private val webViewLayoutParams = hostView.layoutParams as? LayoutParams
    private val webViewParentLayout = hostView.parent as? CoordinatorLayout
    /**
     * Null before the first connect and after a removal clears it; state updates arriving then are
     * dropped by the safe calls.
     */
    private var miniPlayerView: MiniPlayerView? = null

    fun initialize() {
        viewModel.viewModelScope.launch {
            viewModel.playerState.collect { state ->
                setState(state)
            }
        }
        viewModel.viewModelScope.launch {
            viewModel.playbackState.collect { state ->
                setPlaybackState(state)
            }
        }
    }

    private fun setState(state: PodcastViewModel.PlayerState) {
        if (state.isConnected) {
            addPodcastView()
            // Runs for every connected state, and the view is built synchronously in
            // `addPodcastView`, so it is non-null here.
            miniPlayerView?.setPlayerState(state)
        } else {
            removePodcastView()
        }
    }

    private fun setPlaybackState(state: PodcastViewModel.PlaybackState) {
        miniPlayerView?.setPlaybackState(state)
    }

    private fun addPodcastView() {
        // The flag is set before the posted block runs, so repeated connected states never build a
        // second view.
        if (miniPlayerIsShown) return
        miniPlayerIsShown = true
        miniPlayerView = MiniPlayerView(
            context = context,
            onClosePressed = { viewModel.onEvent(PodcastViewModel.Event.MiniPlayer.Close) },
            onPlayPausePressed = { viewModel.onEvent(PodcastViewModel.Event.MiniPlayer.TogglePlayPause) }
        )
        // The same height sets both the player's height and the host's bottom margin, so the two
        // always match.
        val height = context.dpToPixel(MiniPlayerView.VIEW_HEIGHT)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
        layoutParams.anchorId = R.id.webview
        layoutParams.anchorGravity = Gravity.BOTTOM
        layoutParams.gravity = Gravity.BOTTOM
        executeOnMainThread(context) {
            // Shrink the host view so the mini player below it does not cover its content
            webViewLayoutParams?.bottomMargin = height
            hostView.requestLayout()
            miniPlayerView?.layoutParams = layoutParams
            webViewParentLayout?.addView(miniPlayerView)
        }
    }

    private fun removePodcastView() {
        if (!miniPlayerIsShown) return
        miniPlayerIsShown = false
        // Captured now because a connect arriving before the posted block runs may replace
        // `miniPlayerView`.
        val removedView = miniPlayerView
        executeOnMainThread(context) {
            webViewLayoutParams?.bottomMargin = 0
            hostView.requestLayout()
            // Removes the view that was shown when this was posted; one built by a connect that
            // arrived in between stays.
            webViewParentLayout?.removeView(removedView)
            if (miniPlayerView === removedView) miniPlayerView = null
        }
    }
}
