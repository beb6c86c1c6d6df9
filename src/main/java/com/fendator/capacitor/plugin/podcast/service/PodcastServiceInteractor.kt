package com.fendator.capacitor.plugin.podcast.service

import androidx.media3.common.MediaItem

/**
 * Controls playback in [PodcastService] for the plugin and its view model. Callbacks report the
 * player's changes back to the caller.
 */
interface PodcastServiceInteractor {

    /**
     * Connects to the service; must run before any other call.
     */
    fun onLoad()

    /**
     * Releases the connection to the service.
     */
    fun onStop()

    /**
     * Replaces the current item with [mediaItem] and starts playing it. [onIsPlayingChanged] gets
     * every change of the playing flag, [onPlaybackReady] the duration in milliseconds once the
     * media is ready, and [onPlayerClosed] is called when the player goes idle.
     */
    fun startPlaying(
        mediaItem: MediaItem,
        onIsPlayingChanged: (isPlaying: Boolean) -> Unit,
        onPlaybackReady: (playbackDuration: Long) -> Unit,
        onPlayerClosed: () -> Unit
    )

    /**
     * Stops playback and clears the item.
     */
    fun stopPlaying()

    /**
     * Pauses while playing, plays otherwise.
     */
    fun togglePlayPause()

    /**
     * Hands the playback position in milliseconds to [onCurrentPosition].
     */
    fun getCurrentPosition(onCurrentPosition: (currentPosition: Long) -> Unit)
}
