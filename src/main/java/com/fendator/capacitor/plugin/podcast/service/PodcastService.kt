/*
 * Hosts the Media3 ExoPlayer and MediaSession that DefaultPodcastServiceInteractor's
 * MediaController connects to. onCreate sets the notification provider, then builds a player that
 * streams over HTTP with fixed request headers and a restricted set of extractors. It wraps that
 * player in one MediaSession, and onGetSession returns that same session to every controller.
 * stopSession releases the player and the session and then clears the field, so running it from
 * both onTaskRemoved and onDestroy releases them only once.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.extractor.wav.WavExtractor
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor

@UnstableApi
class PodcastService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    /**
     * Built on first use. When the package has no launch intent it falls back to MainActivity;
     * FLAG_CANCEL_CURRENT replaces any existing intent with request code 0, and FLAG_IMMUTABLE
     * stops other apps from changing it.
     */
    private val launchActivityPendingIntent: PendingIntent by lazy {
        val newIntent = this.packageManager.getLaunchIntentForPackage(
            this.packageName
        ) ?: Intent(this, MainActivity::class.java)
        PendingIntent.getActivity(
            this, 0, newIntent,
            PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    /**
     * Returns null once stopSession has run, so controllers that connect after that get no
     * session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onCreate() {
        super.onCreate()

        val notificationProvider = DefaultMediaNotificationProvider.Builder(this).build()
        setMediaNotificationProvider(notificationProvider)

        val mediaSourceFactory = DefaultMediaSourceFactory(
            DataSource.Factory {
                DefaultHttpDataSource.Factory()
                    .apply {
                        setDefaultRequestProperties(
                            mapOf(
                                AddCookieRequestInterceptor.cookieHeader,
                                AddCookieRequestInterceptor.fendatorAppHeader,
                                RANGE_HEADER
                            )
                        )
                    }
                    .createDataSource()
            }
        ) {
            // Only these five container formats are probed, so media in any other container cannot
            // be extracted.
            arrayOf(
                Mp3Extractor(),
                Mp4Extractor(),
                FlacExtractor(),
                OggExtractor(),
                WavExtractor()
            )
        }

        val mediaPlayer = ExoPlayer.Builder(this, mediaSourceFactory)
            .build()

        mediaSession = MediaSession.Builder(this, mediaPlayer)
            .setSessionActivity(launchActivityPendingIntent)
            .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Ends playback and the service when the app's task is removed, instead of leaving the
        // player running in the background.
        stopSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    private fun stopSession() {
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
    }

    companion object {
        /**
         * Requests the whole resource starting at byte offset zero.
         */
        private val RANGE_HEADER = "range" to "bytes=0-"
    }
}
