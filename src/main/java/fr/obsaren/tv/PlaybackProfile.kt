package fr.obsaren.tv

/** Valeurs de tampon par défaut selon le type de contenu. */
enum class PlaybackProfile(
    internal val startupMs: Int,
    internal val maximumMs: Int,
) {
    LIVE(1_500, 30_000),
    VOD(2_500, 50_000);

    companion object {
        /**
         * Anything other than "live", including an empty kind, gets VOD.
         */
        fun forKind(kind: String): PlaybackProfile =
            if (kind == "live") LIVE else VOD
    }
}
