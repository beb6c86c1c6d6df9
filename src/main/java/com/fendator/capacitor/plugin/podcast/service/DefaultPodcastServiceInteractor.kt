/*
 * Connects to PodcastService through a Media3 MediaController that is built asynchronously, and
 * passes playback commands from the app to it. onLoad must run before any other method because it
 * sets controllerFuture; onStop releases that future. Each command runs inside executeOnMainThread
 * and reaches the player only through getController, so it is dropped while the controller is
 * unavailable. startPlaying keeps a single Player.Listener in playerListener and swaps it out on
 * each call, so only the latest callbacks receive events.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.fendator.capacitor.util.media.isReady
import com.fendator.capacitor.util.view.executeOnMainThread

class DefaultPodcastServiceInteractor(
    private val context: Context
) : PodcastServiceInteractor {

    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private var playerListener: Player.Listener? = null

    /**
     * Calls get() only after isReady reports true and otherwise returns null; every caller uses
     * ?., so a command sent before the connection completes does nothing.
     */
    private fun getController(): MediaController? {
        return if (controllerFuture.isReady()) controllerFuture.get() else null
    }

    override fun onLoad() {
        val sessionToken = SessionToken(context, ComponentName(context, PodcastService::class.java))
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
    }

    override fun onStop() {
        MediaController.releaseFuture(controllerFuture)
    }

    override fun startPlaying(
        mediaItem: MediaItem,
        onIsPlayingChanged: (isPlaying: Boolean) -> Unit,
        onPlaybackReady: (playbackDuration: Long) -> Unit,
        onPlayerClosed: () -> Unit
    ) {
        executeOnMainThread(context) {
            getController()?.clearMediaItems()
            getController()?.let { controller ->
                playerListener?.let(controller::removeListener)
                controller.setMediaItem(mediaItem)
                controller.prepare()
                object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        onIsPlayingChanged.invoke(isPlaying)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            // stop() in stopPlaying moves the player to STATE_IDLE while this
                            // listener is still attached, so onPlayerClosed fires then as well.
                            Player.STATE_READY -> onPlaybackReady.invoke(controller.duration)
                            Player.STATE_IDLE -> onPlayerClosed.invoke()
                        }
                    }
                }.let {
                    playerListener = it
                    controller.addListener(it)
                }
                controller.play()
            }
        }
    }

    override fun stopPlaying() {
        executeOnMainThread(context) {
            getController()?.stop()
            getController()?.clearMediaItems()
        }
    }

    override fun togglePlayPause() {
        executeOnMainThread(context) {
            if (getController()?.isPlaying == true) {
                getController()?.pause()
            } else {
                getController()?.play()
            }
        }
    }

    override fun getCurrentPosition(onCurrentPosition: (currentPosition: Long) -> Unit) {
        executeOnMainThread(context) {
            // Reports 0 when there is no controller, which callers cannot tell apart from the
            // start of the track.
            onCurrentPosition(getController()?.currentPosition ?: 0L)
        }
    }
}
