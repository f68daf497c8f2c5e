/*
 * Stores the startup buffer, maximum buffer and episode-advance settings in store.prefs under
 * three keys, and builds values through normalized, which replaces unknown durations with the VOD
 * profile values and keeps the maximum at or above the startup. load reads the keys with profile
 * defaults, save writes all three back, and reset removes the two buffer keys so that their
 * absence means automatic mode.
 */
package fr.obsaren.tv

/** Réglages de préchargement, de tampon maximal et d'enchaînement des épisodes. */
data class PlaybackPreferences private constructor(
    val startupMs: Int,
    val maximumMs: Int,
    val advance: EpisodeAdvance,
) {
    /**
     * Writes both buffer keys together, so saving after changing only one of them makes both count
     * as custom.
     */
    fun save(store: Store) {
        store.prefs.edit()
            .putInt("playbackStartupMs", startupMs)
            .putInt("playbackMaximumMs", maximumMs)
            .putString("playbackAdvance", advance.name)
            .apply()
    }

    companion object {
        val startupChoices = listOf(750, 1_500, 2_500, 5_000, 10_000, 15_000, 30_000)
        val maximumChoices = listOf(15_000, 30_000, 50_000, 60_000, 90_000, 120_000)

        fun normalized(
            startupMs: Int = PlaybackProfile.VOD.startupMs,
            maximumMs: Int = PlaybackProfile.VOD.maximumMs,
            advance: EpisodeAdvance = EpisodeAdvance.SERIES,
        ): PlaybackPreferences {
            val safeStartup = startupMs.takeIf { it in startupChoices }
                ?: PlaybackProfile.VOD.startupMs
            // A valid maximum below the startup is raised to the startup; for example, a startup
            // of 30000 with a maximum of 15000 gives 30000.
            val safeMaximum = (maximumMs.takeIf { it in maximumChoices }
                ?: PlaybackProfile.VOD.maximumMs).coerceAtLeast(safeStartup)
            return PlaybackPreferences(safeStartup, safeMaximum, advance)
        }

        fun load(store: Store, profile: PlaybackProfile = PlaybackProfile.VOD): PlaybackPreferences {
            // runCatching turns a key stored with another type into the profile default instead of
            // an exception.
            val startup = runCatching { store.prefs.getInt("playbackStartupMs", profile.startupMs) }
                .getOrDefault(profile.startupMs)
            val maximum = runCatching { store.prefs.getInt("playbackMaximumMs", profile.maximumMs) }
                .getOrDefault(profile.maximumMs)
            // An unknown stored name makes valueOf throw, and the setting then falls back to
            // SERIES.
            val advance = runCatching {
                EpisodeAdvance.valueOf(
                    store.prefs.getString("playbackAdvance", EpisodeAdvance.SERIES.name)
                        ?: EpisodeAdvance.SERIES.name,
                )
            }.getOrDefault(EpisodeAdvance.SERIES)
            return normalized(startup, maximum, advance)
        }

        internal fun hasCustomStartup(store: Store): Boolean = store.prefs.contains("playbackStartupMs")

        /** Rétablit le tampon automatique et l'enchaînement de toute la série. */
        fun reset(store: Store) {
            store.prefs.edit()
                .remove("playbackStartupMs")
                .remove("playbackMaximumMs")
                .putString("playbackAdvance", EpisodeAdvance.SERIES.name)
                .apply()
        }

        /**
         * Whole seconds print as integers and other values use a comma decimal: 15000 gives "15 s"
         * and 750 gives "0,75 s".
         */
        fun seconds(ms: Int): String =
            if (ms % 1_000 == 0) "${ms / 1_000} s" else "${ms / 1_000.0} s".replace('.', ',')
    }
}
