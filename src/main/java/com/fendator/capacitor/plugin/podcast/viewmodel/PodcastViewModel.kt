package com.fendator.capacitor.plugin.podcast.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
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

    // Formats durations, so the device's time zone offset must not shift the minutes
    private val dateFormat = SimpleDateFormat(PROGRESS_MINUTES_FORMAT, Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()
    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private var currentPlayingPodcast: Podcast? = null
    private var progressUpdateCoroutine: Job? = null

    /**
     * TogglePlayPause from either the mini player or the plugin goes to the same service call.
     */
    fun onEvent(event: Event) {
        when (event) {
            is Event.MiniPlayer.TogglePlayPause, Event.Plugin.TogglePlayPause -> podcastServiceInteractor.togglePlayPause()
            is Event.MiniPlayer.Close -> podcastServiceInteractor.stopPlaying()
            is Event.Plugin.SetPodcast -> {
                // Setting the podcast that is already loaded toggles play and pause instead of
                // restarting it, compared by audio URL only.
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
                            it.copy(isPlaying = false)
                        }
                    }
                )
                startUpdatingProgressForNewPlayback()
            }
        }
    }

    private fun startUpdatingProgressForNewPlayback() {
        // Cancels the previous polling loop so that only one loop writes progress for the current
        // podcast.
        progressUpdateCoroutine?.cancel()
        progressUpdateCoroutine = viewModelScope.launch {
            // Runs until cancelled by a new podcast, by the player being released, or by
            // viewModelScope when the view model is cleared.
            while (true) {
                emitNewProgress()
                delay(PROGRESS_UPDATE_PERIOD_MILLIS)
            }
        }
    }

    private fun emitNewProgress() {
        val playbackState = _playbackState.value
        val previousProgress = playbackState.progress
        // Reads progressMax before the asynchronous callback and writes it back, so a newer max
        // set by onProgressMaxChanged in between can be overwritten by this older value.
        val progressMax = playbackState.progressMax
        // The callback is skipped while the position has not changed, such as when paused, so the
        // state is only updated when it moves.
        podcastServiceInteractor.getCurrentPosition { newProgress ->
            if (newProgress == previousProgress) return@getCurrentPosition
            // Remaining time as minutes and seconds without leading zeros
            val remainingTime = dateFormat.format(progressMax - newProgress)
                .split(":").map { it.removePrefix("0") }
            val minutes = remainingTime[0]
            val seconds = remainingTime[1]
            _playbackState.update {
                it.copy(
                    progress = newProgress,
                    progressMax = progressMax,
                    minutesText = dateFormat.format(newProgress),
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

    data class PlaybackState(
        val isPlaying: Boolean = false,
        val progress: Long = 0L,
        val progressMax: Long = 0L,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = "0" to "0"
    )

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
         * The "mm" pattern wraps after 59 minutes, so a duration of 61 minutes formats as "01:00"
         * with no hour shown.
         */
        const val PROGRESS_MINUTES_FORMAT = "mm:ss"
        const val PROGRESS_UPDATE_PERIOD_MILLIS = 100L
    }
}
