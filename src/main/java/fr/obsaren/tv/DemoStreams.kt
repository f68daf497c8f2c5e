/*
 * Holds a fixed demo catalogue of two live channels and four films, each a Channel record that
 * converts itself to a Title. Id lookups scan the live channels before the films and return the
 * first match. playbackTitle, url and credit all go through media, while channel searches only the
 * live list. artworkAsset separately maps known poster URLs to bundled asset paths.
 */
package fr.obsaren.tv

/**
 * Contenu de démonstration public et libre de droits
 * (Blender Foundation, licences Creative Commons).
 */
object DemoStreams {
    /**
     * One record serves both live channels and films. kind defaults to "live" and minimumAge to 0,
     * so an entry that sets neither is an unrestricted live entry.
     */
    data class Channel(
        val id: String,
        val name: String,
        val stream: String,
        val credit: String,
        val minimumAge: Int = 0,
        val kind: String = "live",
    ) {
        /**
         * sourceId keeps what follows the first ':', so "film:review-sintel" gives
         * "review-sintel"; an id without ':' is kept whole. The format depends only on kind:
         * "live" gives m3u8, anything else mp4.
         */
        fun title(): Title = Title(
            id = id,
            sourceId = id.substringAfter(':'),
            kind = kind,
            name = name,
            categoryId = "demo",
            category = "Démonstration autorisée",
            extension = if (kind == "live") "m3u8" else "mp4",
            minimumAge = minimumAge,
        )
    }

    private const val BUNNY = "https://media.w3.org/2010/05/bunny/movie.mp4"
    private const val STEEL = "https://download.blender.org/demo/movies/ToS/tears_of_steel_720p.mov"
    private const val DREAM = "https://download.blender.org/ED/elephantsdream-1024-h264-st-aac.mov"
    private const val SINTEL = "https://archive.org/download/Sintel/sintel-2048-stereo.mp4"
    /**
     * Shared by the first live channel and the first film, so both carry the same attribution.
     */
    private const val BUNNY_CREDIT =
        "© 2008 Blender Foundation / www.bigbuckbunny.org · CC BY 3.0"

    /**
     * Live entries keep the default kind, so title() gives them the m3u8 extension. Only the
     * second one sets an age limit, of 12.
     */
    val channels = listOf(
        Channel(
            id = "live:demo-animation",
            name = "Démo Animation — Big Buck Bunny (boucle)",
            stream = "https://streams.example/demo/live/animation.m3u8",
            credit = BUNNY_CREDIT,
        ),
        Channel(
            id = "live:demo-cinema",
            name = "Démo Cinéma — Tears of Steel (boucle)",
            stream = "https://streams.example/demo/live/cinema.m3u8",
            credit = "(CC) Blender Foundation | mango.blender.org · CC BY 3.0",
            minimumAge = 12,
        ),
    )

    /** Catalogue de films libres de droits. */
    val films = listOf(
        Channel(
            id = "film:review-bunny",
            name = "Big Buck Bunny",
            stream = BUNNY,
            credit = BUNNY_CREDIT,
            kind = "film",
        ),
        Channel(
            id = "film:review-steel",
            name = "Tears of Steel",
            stream = STEEL,
            credit = "(CC) Blender Foundation | mango.blender.org · CC BY 3.0",
            minimumAge = 12,
            kind = "film",
        ),
        Channel(
            id = "film:review-dream",
            name = "Elephants Dream",
            stream = DREAM,
            credit = "© 2006 Blender Foundation / Netherlands Media Art Institute / " +
                "www.elephantsdream.org · CC BY 2.5",
            minimumAge = 12,
            kind = "film",
        ),
        Channel(
            id = "film:review-sintel",
            name = "Sintel",
            stream = SINTEL,
            credit = "© Blender Foundation / www.sintel.org · CC BY 3.0",
            minimumAge = 12,
            kind = "film",
        ),
    )

    /**
     * The arguments are positional, so their order must follow the Provider constructor exactly.
     */
    val provider = Provider(
        "public-demo",
        "Fournisseur de démonstration",
        "https://streams.example/demo/demo-playlist.m3u",
        "",
        "",
        "m3u",
    )

    /** Visuel local correspondant à une affiche connue, sinon null. */
    fun artworkAsset(url: String): String? = when (url) {
        "https://streams.example/demo/big-buck-bunny-poster.jpg" ->
            "demo/big-buck-bunny-poster.jpg"
        "https://download.blender.org/durian/sintel_poster.jpg" -> "demo/sintel.jpg"
        "https://streams.example/demo/tears-of-steel-poster.jpg" ->
            "demo/tears-of-steel-poster.jpg"
        "https://media.xiph.org/ED/ED-poster.png" -> "demo/elephants-dream.jpg"
        else -> null
    }

    /**
     * An unknown id gives null. For a known id, the Title from title() is copied with directUrl
     * set to the entry's stream, so "film:review-sintel" yields a Title whose directUrl is SINTEL.
     */
    fun playbackTitle(id: String): Title? = media(id)?.let { it.title().copy(directUrl = it.stream) }

    /**
     * Joins the two lists on every call and checks live channels first, so if an id were
     * duplicated, the live entry would win.
     */
    fun media(id: String): Channel? = (channels + films).firstOrNull { it.id == id }

    /**
     * Searches live channels only, so a film id returns null here even though media finds it.
     */
    fun channel(id: String) = channels.firstOrNull { it.id == id }

    fun url(id: String) = media(id)?.stream

    /**
     * Returns an empty string instead of null when the id is unknown.
     */
    fun credit(id: String) = media(id)?.credit.orEmpty()
}
