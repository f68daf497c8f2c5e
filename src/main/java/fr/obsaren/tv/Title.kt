/*
 * Models one catalog entry (live channel, film or series) read from an Xtream-style JSON payload
 * or from the local cache, and derives search and classification keys from its text. fromXtream
 * validates and normalizes the raw fields, json() and fromCache round-trip 21 fields through the
 * cache, and the lazy properties fold names only when first read. The eager live-channel flags are
 * computed at construction from those lazy keys.
 */
package fr.obsaren.tv

import org.json.JSONArray
import org.json.JSONObject

data class Title(
    val id: String,
    val sourceId: String,
    val kind: String,
    val name: String,
    val categoryId: String,
    val category: String,
    val poster: String = "",
    val backdrop: String = "",
    val extension: String = "mp4",
    val plot: String = "",
    val genre: String = "",
    val year: String = "",
    val rating: Double = 0.0,
    val added: Long = 0,
    val trailer: String = "",
    val archiveDays: Int = 0,
    val replayStart: String = "",
    val replayMinutes: Int = 0,
    val replayExpires: Long = 0,
    val minimumAge: Int = 0,
    val directUrl: String = "",
    val horizontalArtwork: String = "",
    val horizontalArtworkChecked: Boolean = false,
    val plotLanguage: String = "",
    val artworkReady: Boolean = false
) {
    /**
     * Only the 21 fields that fromCache reads are written, so horizontalArtwork,
     * horizontalArtworkChecked, plotLanguage and artworkReady return to their defaults after a
     * cache reload.
     */
    fun json() = JSONObject().put("id", id).put("sourceId", sourceId).put("kind", kind)
        .put("name", name).put("categoryId", categoryId).put("category", category)
        .put("poster", poster).put("backdrop", backdrop).put("extension", extension)
        .put("plot", plot).put("genre", genre).put("year", year).put("rating", rating)
        .put("added", added).put("trailer", trailer).put("archiveDays", archiveDays)
        .put("replayStart", replayStart).put("replayMinutes", replayMinutes)
        .put("replayExpires", replayExpires).put("minimumAge", minimumAge)
        .put("directUrl", directUrl)

    val searchName: String by lazy { fold(name) }
    internal val titleSearchName: String by lazy { SearchText.normalized(name) }
    internal val discoveryKey: String by lazy { Discovery.identity(this) }
    internal val discoveryToken: String by lazy { "work:$discoveryKey" }
    // Formes normalisées calculées une seule fois, à la première lecture.
    val cinemaName: String by lazy { CinemaSearch.normalized(name) }
    val searchCategory: String by lazy { fold(category) }
    val searchGenre: String by lazy { fold(genre) }
    val kids: Boolean by lazy { kidsPattern.containsMatchIn(searchCategory) }
    /**
     * Padded with a space on each side so a term wrapped in spaces can also match at the very
     * start or end of the text.
     */
    val cinemaText: String by lazy {
        " " + CinemaSearch.normalized(listOf(name, category, genre, plot).joinToString(" ")) + " "
    }
    val parentalSensitive: Boolean by lazy { Parental.sensitive(this) }

    /**
     * These eager initializers run at construction and read the lazy keys above, so for live
     * titles they force searchName and searchCategory at once; those delegates must stay declared
     * before this line, or they are still null when read here.
     */
    val fhd = kind == "live" && fhdPattern.containsMatchIn(searchName)
    val french = kind == "live" && ("france" in searchCategory || "fr canal" in searchCategory)
    val canal = french && fhd && searchName.startsWith("canal+")
    val hiddenLiveVariant = french && lowQualityPattern.containsMatchIn(searchName)
    /**
     * The FHD French name is stripped of quality marks and separators, trimmed, then looked up in
     * tntNames; a name missing from the table, or any non-FHD or non-French title, gets 0.
     */
    val tntNumber = if (fhd && french) tntNames[qualityPattern.replace(searchName, "")
        .replace(separators, " ").trim()] ?: 0 else 0

    companion object {
        fun fromCache(o: JSONObject) = Title(o.getString("id"), o.getString("sourceId"), o.getString("kind"), o.getString("name"), o.getString("categoryId"), o.getString("category"), o.optString("poster"), o.optString("backdrop"), o.optString("extension", "mp4"), o.optString("plot"), o.optString("genre"), o.optString("year"), o.optDouble("rating", 0.0), o.optLong("added"), o.optString("trailer"), o.optInt("archiveDays"), o.optString("replayStart"), o.optInt("replayMinutes"), o.optLong("replayExpires"), o.optInt("minimumAge"), o.optString("directUrl"))

        // Renvoie null si l'identifiant n'est pas numérique ou si le nom est
        // inutilisable; backdrop_path peut être un tableau ou une chaîne.
        fun fromXtream(o: JSONObject, kind: String, categories: List<Category>): Title? {
            // Series carry their identifier in series_id, while live and film entries use
            // stream_id.
            val sourceId = o.optString(if (kind == "serie") "series_id" else "stream_id")
            if (!numericSourceId.matches(sourceId)) return null
            // Capped at 300 characters after cleaning, before the rejection tests.
            val name = clean(o.optString("name")).take(300)
            if (name.isBlank() || name.contains("★▼") || name in listOf("UHD", "HDR")) return null
            val displayName = name.replace(providerNamePrefix, "")
                .replace(providerYearSuffix, "").trim()
            // The category name is later matched on both this id and the kind, so an id shared by
            // a film and a series category resolves to the right one, or to an empty string.
            val categoryId = o.optString("category_id")
            val backdrop = when (val raw = o.opt("backdrop_path")) {
                is JSONArray -> raw.optString(0)
                is String -> raw
                else -> ""
            }
            // The id joins kind and source id, e.g. "live:123". The year is searched in the
            // undecorated name, so a year cut from the display name still counts. added falls back
            // to last_modified. Archive days apply only to live entries with tv_archive equal to 1
            // and are clamped, so 45 becomes 30. is_adult equal to 1 forces age 18; otherwise
            // ageClassification decides.
            return Title(
                "$kind:$sourceId", sourceId, kind, displayName, categoryId,
                categories.firstOrNull { it.id == categoryId && it.kind == kind }?.name ?: "",
                o.optString(if (kind == "serie") "cover" else "stream_icon"), backdrop,
                safeExtension(o.optString("container_extension", "mp4")), clean(o.optString("plot")),
                clean(o.optString("genre")),
                releaseYear.find(o.optString("releaseDate") + name)?.value ?: "",
                o.optDouble("rating", 0.0),
                o.optLong("added", o.optLong("last_modified")),
                youtubeKey(o.optString("youtube_trailer")) ?: "",
                if (kind == "live" && o.optInt("tv_archive") == 1)
                    o.optInt("tv_archive_duration").coerceIn(0, 30)
                else 0,
                minimumAge = if (o.optInt("is_adult") == 1) 18 else ageClassification(o)
            )
        }
    }
}
