/*
 * Capacitor plugin that lets the web layer start and toggle podcast playback and sends play and
 * pause changes back as events. A call to play builds a Podcast and hands it to a lazily created
 * view model. Creating that view model also starts collecting its playback state and attaches a
 * player view over the web view. The service interactor is told to load with the plugin and to
 * stop when the plugin is destroyed.
 */
package com.fendator.capacitor.plugin.podcast

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.podcast.service.DefaultPodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.view.PodcastPlayerContainerView
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.capacitor.CoroutineLauncher
import com.fendator.capacitor.util.capacitor.launch
import com.fendator.capacitor.util.cookies.loadCookies
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
internal class FendatorPodcast : Plugin() {

    private val podcastServiceInteractor: PodcastServiceInteractor by lazy {
        DefaultPodcastServiceInteractor(context)
    }

    private val viewModel: PodcastViewModel by lazy {
        // The first access, from play or pause, runs onViewModelInitialized, so the state
        // collector and player view exist only after the first plugin call.
        PodcastViewModel(podcastServiceInteractor).also { onViewModelInitialized(it) }
    }

    private var playerContainerView: PodcastPlayerContainerView? = null

    override fun load() {
        super.load()
        podcastServiceInteractor.onLoad()
    }

    /**
     * The interactor is stopped before the base class handles destroy.
     */
    override fun handleOnDestroy() {
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }

    @PluginMethod
    @Suppress("unused")
    fun play(call: PluginCall) {
        // Only a missing url rejects the call; image, title and subtitle fall back to empty
        // strings.
        val url = call.getString(KEY_URL)
        if (url == null) {
            call.reject(ERROR_EMPTY_URL)
            return
        }
        val podcast = Podcast(
            audioUrl = url,
            imageUrl = call.getString(KEY_IMAGE_URL) ?: "",
            title = call.getString(KEY_TITLE) ?: "",
            subtitle = call.getString(KEY_SUBTITLE) ?: "",
        )
        bridge.loadCookies()
        viewModel.onEvent(PodcastViewModel.Event.Plugin.SetPodcast(podcast))
        call.resolve()
    }

    @PluginMethod
    @Suppress("unused")
    fun pause(call: PluginCall) {
        viewModel.onEvent(PodcastViewModel.Event.Plugin.TogglePlayPause)
        call.resolve()
    }

    private fun onViewModelInitialized(
        vm: PodcastViewModel,
        customCoroutineLauncher: CoroutineLauncher? = null
    ) {
        launch(customCoroutineLauncher) {
            // distinctUntilChanged passes only changes in isPlaying, so repeated states with the
            // same value send no duplicate event.
            vm.playbackState.map { it.isPlaying }.distinctUntilChanged()
                .collect(::forwardIsPlayingEvent)
        }
        playerContainerView = PodcastPlayerContainerView(
            vm,
            bridge.webView,
            context,
        ).also { it.initialize() }
    }

    private fun forwardIsPlayingEvent(isPlaying: Boolean) {
        val eventName = if (isPlaying) EVENT_PLAY else EVENT_PAUSE
        // The payload carries the audio URL of the player state as it is when the event is sent.
        val data = JSObject().put(PAYLOAD_SOURCE, viewModel.playerState.value.audioUrl)
        notifyListenersWrapper(eventName, data)
    }

    // Public entry point to the plugin's notifyListeners
    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }

    private companion object {
        // Call data
        const val KEY_URL = "url"
        const val KEY_IMAGE_URL = "image"
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"

        // Errors
        const val ERROR_EMPTY_URL = "podcast url is empty"

        // Events Payloads
        const val PAYLOAD_SOURCE = "source"

        // Events
        const val EVENT_PLAY = "podcastPlaybackStarted"
        const val EVENT_PAUSE = "podcastPlaybackPaused"
    }
}
