/*
 * Forwards podcast playback requests to a PodcastServiceInteractor and publishes the results as
 * two StateFlows: player metadata with connection status, and playback position with formatted
 * timing. Events from the mini player and the plugin all pass through onEvent. Setting a new
 * podcast starts playback with callbacks that write into the flows, then starts a polling loop.
 * The loop asks the service for the position each period and rewrites the progress texts only when
 * the position has changed. When the service reports the player closed, the loop is cancelled and
 * the player is marked disconnected.
 */
package com.fendator.capacitor.plugin.podcast.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PodcastViewModel(
    private val podcastServiceInteractor: PodcastServiceInteractor
) : ViewModel() {

    // Formats durations as whole minutes and seconds, so an hour or more stays in the minutes
    private fun formatMinutes(millis: Long) =
        String.format(Locale.getDefault(), PROGRESS_MINUTES_FORMAT, millis / 60_000, millis / 1_000 % 60)
    /**
     * The mutable flows stay private so only this class changes them; the public properties are
     * read-only views of them.
     */
    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()
    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Remembered so that setting the same audio URL again toggles playback instead of restarting
     * it; cleared when the player closes.
     */
    private var currentPlayingPodcast: Podcast? = null
    /**
     * Handle of the one polling loop, kept so a new playback or a closed player can cancel it.
     */
    private var progressUpdateCoroutine: Job? = null

    fun onEvent(event: Event) {
        when (event) {
            is Event.MiniPlayer.TogglePlayPause, Event.Plugin.TogglePlayPause -> podcastServiceInteractor.togglePlayPause()
            is Event.MiniPlayer.Close -> podcastServiceInteractor.stopPlaying()
            is Event.Plugin.SetPodcast -> {
                // Matching is by audio URL only, so a podcast with the same URL but a new title or
                // image just toggles play and pause and leaves the player state as it was.
                if (currentPlayingPodcast?.audioUrl == event.podcast.audioUrl) {
                    onEvent(Event.MiniPlayer.TogglePlayPause)
                    return
                }
                currentPlayingPodcast = event.podcast
                _playerState.update {
                    it.copy(
                        isConnected = true,
                        title = event.podcast.title,
                        audioUrl = event.podcast.audioUrl,
                        imageUrl = event.podcast.imageUrl
                    )
                }
                // The callbacks only update the flows when the service reports a change; the
                // duration from onPlaybackReady becomes the progressMax that emitNewProgress
                // reads.
                podcastServiceInteractor.startPlaying(
                    mediaItem = event.podcast.toMediaItem(),
                    onIsPlayingChanged = { isPlaying ->
                        _playbackState.update {
                            it.copy(isPlaying = isPlaying)
                        }
                    },
                    onPlaybackReady = { progressMax ->
                        _playbackState.update {
                            it.copy(progressMax = progressMax)
                        }
                    },
                    onPlayerClosed = {
                        currentPlayingPodcast = null
                        progressUpdateCoroutine?.cancel()
                        _playerState.update {
                            it.copy(isConnected = false)
                        }
                        _playbackState.update {
                            // Progress and its texts keep their last values; only the playing flag
                            // is reset.
                            it.copy(isPlaying = false)
                        }
                    }
                )
                startUpdatingProgressForNewPlayback()
            }
        }
    }

    private fun startUpdatingProgressForNewPlayback() {
        // Cancelling first keeps a single loop running even when podcasts are switched quickly.
        progressUpdateCoroutine?.cancel()
        // Launched in viewModelScope, so the loop also ends when the ViewModel is cleared.
        progressUpdateCoroutine = viewModelScope.launch {
            while (true) {
                emitNewProgress()
                delay(PROGRESS_UPDATE_PERIOD_MILLIS)
            }
        }
    }

    private fun emitNewProgress() {
        // Captured before the asynchronous request, so the reply is compared with the value at
        // request time.
        val previousProgress = _playbackState.value.progress
        podcastServiceInteractor.getCurrentPosition { newProgress ->
            if (newProgress == previousProgress) return@getCurrentPosition
            // Read when the position arrives, so a duration reported in between is kept.
            val progressMax = _playbackState.value.progressMax
            // Remaining time as minutes and seconds without leading zeros
            val remainingTime = formatMinutes(progressMax - newProgress)
                .split(":").map { it.removePrefix("0") }
            // For 65,000 ms remaining, "01:05" yields "1" and "5"; "00:07" yields "0" and "7",
            // because removePrefix strips only one zero.
            val minutes = remainingTime[0]
            val seconds = remainingTime[1]
            _playbackState.update {
                it.copy(
                    progress = newProgress,
                    progressMax = progressMax,
                    minutesText = formatMinutes(newProgress),
                    remainingTime = minutes to seconds
                )
            }
        }
    }

    data class PlayerState(
        val isConnected: Boolean = false,
        val title: String = "",
        val audioUrl: String = "",
        val imageUrl: String? = null
    )

    /**
     * progress and progressMax hold milliseconds, since both are passed to formatMinutes.
     */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val progress: Long = 0L,
        val progressMax: Long = 0L,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = "0" to "0"
    )

    /**
     * Events are grouped by their source, but both toggle events take the same branch in onEvent.
     */
    sealed interface Event {
        sealed interface MiniPlayer : Event {
            data object TogglePlayPause : MiniPlayer
            data object Close : MiniPlayer
        }

        sealed interface Plugin : Event {
            data object TogglePlayPause : Plugin
            data class SetPodcast(val podcast: Podcast) : Plugin
        }
    }

    companion object {
        /**
         * Minutes are not capped at 59, so a duration of 61 minutes formats as "61:00".
         */
        const val PROGRESS_MINUTES_FORMAT = "%02d:%02d"
        /**
         * The position is polled about ten times a second.
         */
        const val PROGRESS_UPDATE_PERIOD_MILLIS = 100L
    }
}
