/*
 * Builds an ExoPlayer whose HTTP loading, buffering and audio handling follow the stored provider
 * and playback preferences. Transport and event reporting are tied to the cloud session epoch and
 * provider read at creation, so they stop being current once either changes; buffer sizes come
 * from saved or supplied preferences, with a shorter startup for replays that have no custom
 * setting.
 */
package fr.obsaren.tv

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

internal object NativePlayers {
        fun create(
            context: Context,
            replay: Boolean = false,
            store: Store = Store(context),
            provider: Provider? = store.provider(),
            diagnostics: PlaybackDiagnostics? = null,
            assistedPreferences: PlaybackPreferences? = null,
            profile: PlaybackProfile = PlaybackProfile.VOD,
            codecSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT,
            refillTargetMs: () -> Int = { 0 },
        ): ExoPlayer {
            // Read once; isCurrent compares every later read against it, so a new session epoch or
            // a different provider makes this player's callbacks stale.
            val cloudSessionEpoch = store.cloudSessionEpoch()
            fun isCurrent(): Boolean =
                cloudSessionEpoch == store.cloudSessionEpoch() && store.provider() == provider
            // Media events are dropped when stale or when there is no provider.
            fun onEvent(event: String) {
                if (isCurrent()) provider?.let { store.mediaEvent(it, event) }
            }
            val client =
                MediaTransport.client(
                    sessionValid = ::isCurrent,
                    event = ::onEvent,
                )
            val dataSourceFactory =
                OkHttpDataSource.Factory(client).setUserAgent("ObsarenTV/0.1")
                    .setTransferListener(diagnostics?.transferListener())
            val mediaSourceFactory =
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(dataSourceFactory)
            // Decoder fallback lets playback try another decoder when the first one fails to
            // initialise.
            val renderersFactory = DefaultRenderersFactory(context)
                .setMediaCodecSelector(codecSelector)
                .setEnableDecoderFallback(true)
            val builder = ExoPlayer.Builder(context, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
                .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            val preferences =
                assistedPreferences ?: PlaybackPreferences.load(store, profile)
            // Replays with no supplied preferences and no custom startup begin after 750 ms of
            // buffer; otherwise the preference value is used.
            val startupMs =
                if (replay && assistedPreferences == null && !PlaybackPreferences.hasCustomStartup(store)) {
                    750
                } else {
                    preferences.startupMs
                }
            // Minimum and maximum buffer are both maximumMs; resuming after a rebuffer needs at
            // least 2 s, e.g. startup 750 gives 2_000 and startup 3_000 gives 3_000.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    preferences.maximumMs,
                    preferences.maximumMs,
                    startupMs,
                    maxOf(startupMs, 2_000),
                )
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
            // The refill target is re-read through refillTargetMs on each call and capped at
            // maximumMs, e.g. 90_000 against a 60_000 maximum gives 60_000.
            builder.setLoadControl(
                AssistedLoadControl(loadControl) {
                    refillTargetMs().coerceAtMost(preferences.maximumMs)
                },
            )
            // Media usage with movie content type; the player handles audio focus.
            builder.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
                .setHandleAudioBecomingNoisy(true)
            return builder.build()
        }

    private const val SEEK_INCREMENT_MS = 30_000L
}
