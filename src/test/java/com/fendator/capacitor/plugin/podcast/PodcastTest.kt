/*
 * Drives the podcast plugin end to end on Robolectric and checks its view model's time arithmetic
 * on its own. The first test serves a generated silent MP3 from a mock HTTPS server and registers
 * a fake MPEG decoder so the player can run. It then calls the plugin through AndroidHost and
 * watches both the plugin's events and the mini player view placed next to the web view. Every
 * wait goes through play, which moves the main looper's clock forward in small steps. The second
 * test swaps the service for a fake that captures the ready and position callbacks, so it can fire
 * them in a chosen order and read the state that results.
 */
package com.fendator.capacitor.plugin.podcast

import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PodcastTest {

    @Test
    fun playTogglesAndClosesThroughTheMiniPlayer() {
        // Runs before the activity launches, so the codec list already has an MPEG audio entry
        // when the player looks for a decoder.
        addMp3Decoder()
        // Only /ep1.mp3 gets a body, so the /cover.png artwork requested below gets a 404 and
        // playback is checked with the artwork load failing.
        val server = AndroidHost.httpsServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/ep1.mp3") MockResponse().setBody(Buffer().write(silentMp3(seconds = 60)))
                    else MockResponse().setResponseCode(404)
            }
        }
        val url = server.url("/ep1.mp3").toString()
        AndroidHost.prepare()
        val activity = AndroidHost.launch().get()
        // Listeners are registered before the first play call, so no start or pause event can be
        // missed.
        val started = AndroidHost.listen(activity, PLUGIN, "podcastPlaybackStarted")
        val paused = AndroidHost.listen(activity, PLUGIN, "podcastPlaybackPaused")
        // single() fails the test unless the service holds exactly one session; its player is
        // inspected directly in the assertions below.
        val player = AndroidHost.podcastService.sessions.single().player
        // The title ends in .mp3, but miniPlayer searches for a TextView reading "Ep 1", so
        // finding the mini player also checks that the shown title drops that suffix.
        val options = JSONObject().put("url", url).put("title", "Ep 1.mp3").put("subtitle", "Show")
            .put("image", server.url("/cover.png").toString())

        // The call's own reply only reports success; the start event arrives later, which is why
        // the next line waits for it.
        assertTrue(AndroidHost.call(activity, PLUGIN, "play", options)!!.getBoolean("success"))
        assertEquals(url, play { AndroidHost.replies(started).firstOrNull() }!!.getJSONObject("data").getString("source"))
        assertTrue(player.isPlaying)
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The mini player counts as found only once its ProgressBar has a positive max, that is,
        // once a duration has reached it.
        val miniPlayer = play { miniPlayer(activity)?.takeIf { find<ProgressBar>(it) { it.max > 0 } != null } }!!
        // The web view's bottom margin is expected to equal the mini player's height exactly;
        // after close it must return to 0.
        assertEquals(miniPlayer.layoutParams.height, (activity.bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertNotNull(play { find<ProgressBar>(miniPlayer) { it.progress > 0 } })
        // Seconds of playback move the progress many times but send no further start event.
        val playingSince = SystemClock.uptimeMillis()
        // Each idleFor in play also moves SystemClock forward, so this wait ends after about 300
        // steps of 10 ms.
        assertNotNull(play { Unit.takeIf { SystemClock.uptimeMillis() - playingSince >= 3_000 } })
        assertEquals(1, AndroidHost.replies(started).size)
        // createdFromResId names the drawable the button was built from, so this checks the pause
        // icon and not just the label.
        assertEquals(R.drawable.ic_pause, shadowOf(button(miniPlayer, R.string.PauseButtonTitle)!!.drawable).createdFromResId)

        // Earlier paused events, if any, are counted so that the wait below only accepts one sent
        // after this pause call.
        val pausedBefore = AndroidHost.replies(paused).size
        assertTrue(AndroidHost.call(activity, PLUGIN, "pause")!!.getBoolean("success"))
        assertEquals(url, play { AndroidHost.replies(paused).getOrNull(pausedBefore) }!!.getJSONObject("data").getString("source"))
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(button(miniPlayer, R.string.PlayButtonTitle)!!.drawable).createdFromResId)

        // Playing the same url again resumes it.
        AndroidHost.call(activity, PLUGIN, "play", options)
        // Index 1 is a second start event, which the resumed play must send.
        assertNotNull(play { AndroidHost.replies(started).getOrNull(1) })
        assertTrue(player.isPlaying)

        // Closing goes through the mini player's own button, not through a plugin call.
        button(miniPlayer, R.string.CloseButtonTitle)!!.performClick()
        assertNotNull(play { Unit.takeIf { miniPlayer(activity) == null } })
        // Besides removing the view, close must leave the player idle with an empty playlist.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(0, player.mediaItemCount)
        assertEquals(0, (activity.bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)

        // Options with a title but no url are rejected with an error reply instead of a success
        // flag.
        val rejected = AndroidHost.call(activity, PLUGIN, "play", JSONObject().put("title", "Ep 2"))!!
        assertEquals("podcast url is empty", rejected.getJSONObject("error").getString("message"))
        server.shutdown()
    }

    @Test
    fun progressKeepsTheDurationThatArrivesDuringAPositionRequestAndCountsPastAnHour() {
        // Both callbacks start as no-ops and are replaced when the view model calls the fake's
        // startPlaying and getCurrentPosition.
        var ready: (Long) -> Unit = {}
        var position: (Long) -> Unit = {}
        val viewModel = PodcastViewModel(object : PodcastServiceInteractor {
            override fun onLoad() {}
            override fun onStop() {}
            override fun startPlaying(
                mediaItem: MediaItem, onIsPlayingChanged: (Boolean) -> Unit, onPlaybackReady: (Long) -> Unit, onPlayerClosed: () -> Unit
            ) { ready = onPlaybackReady }
            override fun stopPlaying() {}
            override fun togglePlayPause() {}
            override fun getCurrentPosition(onCurrentPosition: (Long) -> Unit) { position = onCurrentPosition }
        })
        // SetPodcast is expected to reach both startPlaying and getCurrentPosition, since the
        // captured callbacks are invoked right after.
        viewModel.onEvent(PodcastViewModel.Event.Plugin.SetPodcast(Podcast("https://localhost/ep.mp3", "", "Ep", "Show")))
        // The duration, 4,000,000 ms, arrives while the position request is still unanswered.
        ready(4_000_000)
        // 61 minutes is 3,660,000 ms, which is past one hour.
        position(61 * 60_000L)
        val state = viewModel.playbackState.value
        assertEquals(4_000_000L, state.progressMax)
        // The minutes keep counting past 60 (61:00) instead of rolling over into an hour field.
        assertEquals("61:00", state.minutesText)
        // Remaining time is 4,000,000 − 3,660,000 = 340,000 ms, which is 5 minutes and 40 seconds.
        assertEquals("5" to "40", state.remainingTime)
    }

    /** Waits like AndroidHost.await, moving the clock on so the player's own thread runs too. */
    private fun <T> play(condition: () -> T?): T? = AndroidHost.await {
        // A 10 ms step per poll keeps the simulated clock close to the time each condition became
        // true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /**
     * Only direct ViewGroup siblings of the web view are searched; the result is null once the
     * mini player is removed.
     */
    private fun miniPlayer(activity: MainActivity): ViewGroup? =
        (activity.bridge.webView.parent as ViewGroup).children.filterIsInstance<ViewGroup>()
            .firstOrNull { find<TextView>(it) { it.text == "Ep 1" } != null }

    /**
     * The button is matched by its content description against a string resource, so the same
     * lookup finds the pause or the play variant.
     */
    private fun button(miniPlayer: ViewGroup, label: Int): ImageButton? =
        find(miniPlayer) { it.contentDescription == miniPlayer.context.getString(label) }

    private inline fun <reified T : View> find(group: ViewGroup, match: (T) -> Boolean): T? =
        views(group).filterIsInstance<T>().firstOrNull(match)

    /**
     * Walks the tree in pre-order, each child followed by its descendants; the sequence is lazy,
     * so firstOrNull in find stops at the first match.
     */
    private fun views(group: ViewGroup): Sequence<View> =
        group.children.flatMap { sequenceOf(it) + ((it as? ViewGroup)?.let(::views) ?: emptySequence()) }

    /** The device's mp3 decoder: Robolectric has none, so one that takes each frame and outputs nothing. */
    private fun addMp3Decoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()
            ).build()
        )
        // Moving the input position to its limit marks the whole buffer as consumed without
        // writing any output.
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(20_000, 20_000) { input, _ ->
            input.position(input.limit())
        })
    }

    /** Silent MPEG-1 layer III frames, 32 kbit/s mono at 32 kHz: 144 bytes per 36 ms. */
    private fun silentMp3(seconds: Int): ByteArray {
        val header = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x18, 0xC0.toByte())
        // For 60 seconds: 60000 / 36 = 1666 frames (integer division), times 144 is 239,904 bytes;
        // each frame starts with the header and the rest stays zero.
        return ByteArray(seconds * 1000 / 36 * 144).also { mp3 ->
            for (frame in mp3.indices step 144) header.copyInto(mp3, frame)
        }
    }

    /**
     * DECODER must be the same name in the codec list entry and in the shadow decoder so the two
     * are linked.
     */
    private companion object {
        const val PLUGIN = "FendatorPodcast"
        const val DECODER = "test.audio.mpeg"
    }
}
