/*
 * Loads IPTV catalogues from Xtream-style provider APIs or from M3U playlists, caches them on
 * disk, and fetches per-title details, TV guide text, replay listings, trailers and artwork on
 * demand. Every request goes through one OkHttp client with redirects disabled; artwork lookups
 * use a faster-failing copy of it, and catalogue lists are streamed row by row instead of being
 * buffered. refresh validates the provider, downloads categories and streams for each kind, and
 * then writes an atomic JSON cache followed by a binary copy tied to that JSON file. The only
 * state shared between calls lives in concurrent maps: an M3U catalogue downloaded by validate
 * that refresh can reuse once within a minute, and replay tables reused for five minutes with at
 * most four fetches running at a time.
 */
package fr.obsaren.tv

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.InputStreamReader
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the Context only for its filesDir, where every cache file is kept.
 */
class Repository(private val context: Context) {
    /**
     * Artwork metadata is kept in its own JSON file, and remote lookups run through the
     * short-timeout client with a bearer token. A response body that is not a JSON object throws
     * from the lambda.
     */
    private val landscapeArtwork = LandscapeArtwork(File(context.filesDir, "landscape-artwork.json"), { url, token ->
        JSONObject(get(url.toHttpUrl(), token, artworkClient))
    })
    /**
     * Keyed by provider and channel source id; the value is the fetch time in milliseconds and the
     * raw listing array. liveGuide and replays share this map, so one download serves both.
     */
    private val replayTables = ConcurrentHashMap<Pair<Provider, String>, Pair<Long, JSONArray>>()
    /**
     * Caps concurrent data-table downloads at four; cache hits never acquire a permit.
     */
    private val replayRequests = Semaphore(4)
    /**
     * Redirects are off so that m3uCatalogue can follow them itself and refuse an https-to-http
     * downgrade. No overall call timeout is set here; only freshLiveSources adds one.
     */
    private val client = Transport.strict(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Built lazily from client, so it keeps the same settings and connection pool. A 6-second call
     * cap stops a slow artwork host from holding up the screen.
     */
    private val artworkClient by lazy {
        client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Holds a playlist fetched by validate together with its fetch time, so that a refresh right
     * afterwards does not download it again.
     */
    private val validatedPlaylists = ConcurrentHashMap<Provider, Pair<Long, Catalogue>>()

    /**
     * For M3U this downloads and parses the whole playlist as the check itself. For Xtream it
     * checks the required fields and the shape of the server address, then calls the base API with
     * no action and requires user_info to report auth "1" and a status of Active, ignoring case.
     * Input problems throw IllegalArgumentException; a refused account or a malformed reply throws
     * IllegalStateException.
     */
    fun validate(provider: Provider) {
        if (provider.isM3u) {
            require(provider.name.isNotBlank())
            validatedPlaylists[provider] = System.currentTimeMillis() to m3uCatalogue(provider)
            return
        }
        require(provider.type == "xtream")
        if (provider.name.isBlank() || provider.username.isBlank() || provider.password.isBlank()) {
            throw IllegalArgumentException("Renseignez le nom, l’identifiant et le mot de passe.")
        }
        val url = Transport.secure(provider.server)
        // apiUrl appends its own path and adds the credentials as query parameters, so an address
        // that already carries credentials or a query is rejected rather than merged.
        if (url.scheme !in setOf("http", "https") || url.username.isNotEmpty() || url.password.isNotEmpty() || url.query != null) {
            throw IllegalArgumentException("Utilisez l’adresse du serveur, sans identifiants ni paramètres.")
        }
        // A reply without a user_info object counts as an invalid provider response, not as a
        // refused account.
        val userInfo = api(provider).optJSONObject("user_info") ?: throw IllegalStateException("Réponse fournisseur invalide.")
        if (userInfo.optString("auth") != "1" || !userInfo.optString("status").equals("Active", true)) {
            throw IllegalStateException("Compte refusé ou abonnement inactif.")
        }
    }

    /**
     * List endpoints return a bare JSON array, which is wrapped as {"rows": [...]} so that every
     * caller gets a JSONObject and reads lists through optJSONArray("rows"). For example, a body
     * of "  [{…}]" becomes {"rows":[{…}]}.
     */
    private fun api(provider: Provider, action: String = "", extra: Pair<String, String>? = null, requestClient: OkHttpClient = client): JSONObject {
        val raw = get(apiUrl(provider, action, extra), requestClient = requestClient)
        return if (raw.trimStart().startsWith("[")) JSONObject().put("rows", JSONArray(raw)) else JSONObject(raw)
    }

    /**
     * Builds player_api.php on the provider server with username and password as query parameters;
     * action is left out when empty, and extra adds one more parameter.
     */
    private fun apiUrl(provider: Provider, action: String, extra: Pair<String, String>?) =
        Transport.secure("${provider.server.trimEnd(*charArrayOf())}/player_api.php").newBuilder().apply {
            addQueryParameter("username", provider.username)
            addQueryParameter("password", provider.password)
            if (action.isNotEmpty()) addQueryParameter("action", action)
            extra?.let { addQueryParameter(it.first, it.second) }
        }.build()

    /**
     * Always sends the app User-Agent, and adds a Bearer Authorization header only when a token is
     * given. The URL passes through Transport.secure again even when the caller has already done
     * so.
     */
    private fun get(url: HttpUrl, token: String = "", requestClient: OkHttpClient = client): String {
        val request = okhttp3.Request.Builder().url(Transport.secure(url)).header("User-Agent", "ObsarenTV/0.1").apply {
            if (token.isNotEmpty()) header("Authorization", "Bearer $token")
        }.build()
        return CancellableHttp.read(requestClient.newCall(request))
    }

    /**
     * The JSON cache is the reference copy; the binary file next to it is a derived copy with the
     * same provider id.
     */
    private fun cacheFile(provider: Provider) = File(context.filesDir, "catalog-${provider.id}.json")
    private fun binaryFile(provider: Provider) = AtomicFile(File(context.filesDir, "catalog-${provider.id}.bin"))

    /**
     * Passes the JSON file's modification time and length to CatalogueBinary, the same pair that
     * cached hands to the reader, so the binary copy is tied to one state of the JSON file. It
     * must run only after the JSON file is committed. On failure the partial file is discarded and
     * the exception is rethrown.
     */
    private fun writeBinary(provider: Provider, catalogue: Catalogue) {
        val source = cacheFile(provider)
        val target = binaryFile(provider)
        val output = target.startWrite()
        try {
            CatalogueBinary.write(output, catalogue, source.lastModified(), source.length())
            target.finishWrite(output)
        } catch (exception: Exception) {
            target.failWrite(output)
            throw exception
        }
    }

    /**
     * The binary copy is tried only while the JSON file exists, so deleting the JSON disables the
     * binary copy too. Any read failure falls back to parsing the JSON, and a fresh binary copy is
     * then written best-effort, with errors ignored. Returns null when neither file can be read.
     */
    fun cached(provider: Provider): Catalogue? {
        val source = cacheFile(provider)
        if (source.exists()) {
            runCatching {
                binaryFile(provider).openRead().use { CatalogueBinary.read(it, source.lastModified(), source.length()) }
            }.getOrNull()?.let { return it }
        }
        return cachedJson(provider)?.also { runCatching { writeBinary(provider, it) } }
    }

    /**
     * Streams the cache with JsonReader in any key order, skipping unknown keys; "updated" stays 0
     * if it is absent. Any exception, including the check below, makes the method return null
     * instead of a partial catalogue.
     */
    private fun cachedJson(provider: Provider): Catalogue? {
        val titles = mutableListOf<Title>()
        val categories = mutableListOf<Category>()
        return try {
            AtomicFile(cacheFile(provider)).openRead().bufferedReader().use { raw ->
            JsonReader(raw).use { reader ->
                var gotTitles = false
                var gotCategories = false
                var updated = 0L
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "updated" -> updated = reader.nextLong()
                        "titles" -> { gotTitles = true; CatalogueJson.cachedTitles(reader) { titles += it } }
                        "categories" -> { gotCategories = true; CatalogueJson.rows(reader) { categories += Category(it.getString(""), it.getString("name"), it.getString("kind")) } }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Rejects a file that lacks either array or has content after the root object; the
                // IllegalStateException is caught below and turns into null.
                check(reader.peek() == JsonToken.END_DOCUMENT && gotTitles && gotCategories)
                Catalogue(titles, categories, updated)
            }
            }
        } catch (_: Exception) {
            null
        }
    }
    /**
     * Removes both cache files, so the next cached call returns null until refresh writes them
     * again.
     */
    fun deleteCache(provider: Provider) {
        AtomicFile(cacheFile(provider)).delete()
        binaryFile(provider).delete()
    }

    /**
     * Parses the response while it downloads and hands each row to consume, so a large list is
     * never held as one JSONArray. A non-2xx status, a missing body or trailing content after the
     * rows throws. Rows already consumed stay with the caller.
     */
    private fun catalogueRows(
        provider: Provider,
        action: String,
        requestClient: OkHttpClient = client,
        consume: (JSONObject) -> Unit
    ) {
        val request = okhttp3.Request.Builder().url(apiUrl(provider, action, null)).header("User-Agent", "ObsarenTV/0.1").build()
        requestClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Le service est indisponible. Réessayez.")
            val body = response.body ?: throw IllegalStateException("Réponse vide.")
            JsonReader(InputStreamReader(CatalogueJson.bounded(body.byteStream()), Charsets.UTF_8).buffered()).use { reader ->
                CatalogueJson.responseRows(reader, consume)
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw IllegalStateException("Réponse fournisseur invalide.")
                }
            }
        }
    }

    /**
     * Reads current live channels without touching the disk cache, with an 8-second cap on each
     * call. For M3U this downloads the whole playlist again and keeps only live entries. For
     * Xtream, categories are loaded first so fromXtream can resolve them, and duplicates by
     * sourceId keep their first occurrence.
     */
    fun freshLiveSources(provider: Provider): List<Title> {
        val refreshClient = client.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
        if (provider.isM3u) {
            return m3uCatalogue(provider, refreshClient).titles.filter { it.kind == "live" }
        }
        val liveCategories = mutableListOf<Category>()
        catalogueRows(provider, "get_live_categories", refreshClient) {
            liveCategories += Category(it.optString("category_id"), it.optString("category_name").clean(), "live")
        }
        val liveSources = mutableListOf<Title>()
        catalogueRows(provider, "get_live_streams", refreshClient) { row ->
            Title.fromXtream(row, "live", liveCategories)?.let { liveSources += it }
        }
        return liveSources.distinctBy { it.sourceId }
    }

    /**
     * For M3U, a playlist from validate is reused only if it is under 60 seconds old, and it is
     * removed either way, so it serves one refresh at most. Validated at t, a refresh at t+45 s
     * reuses it; at t+75 s it downloads again.
     */
    fun refresh(provider: Provider): Catalogue {
        if (provider.isM3u) {
            val cached = validatedPlaylists.remove(provider)
                ?.takeIf { System.currentTimeMillis() - it.first < 60_000 }?.second
            return saveCatalogue(provider, cached ?: m3uCatalogue(provider))
        }
        // Checks the credentials and account first, so a refused account fails before any
        // catalogue download.
        validate(provider)
        val categories = mutableListOf<Category>()
        val titles = mutableListOf<Title>()
        val seen = mutableSetOf<String>()
        // Each kind gets an action suffix for its category and stream lists; series use get_series
        // rather than a streams action. The categories list grows across passes, so later kinds
        // resolve against earlier kinds' categories too. seen keeps the first title for each id
        // across all kinds.
        listOf("film" to "", "serie" to "series", "live" to "live").forEach { (kind, suffix) ->
            val categoryRows = api(provider, "get_${suffix}_categories").optJSONArray("rows")
                ?: throw IllegalStateException("Catégories indisponibles.")
            categories += Store.array(categoryRows).map { Category(it.optString("category_id"), it.optString("category_name").clean(), kind) }
            catalogueRows(provider, if (kind == "serie") "get_series" else "get_${suffix}_streams") { row ->
                Title.fromXtream(row, kind, categories)?.let { if (seen.add(it.id)) titles += it }
            }
        }
        // Throwing here leaves the existing cache untouched, because saveCatalogue is never
        // reached.
        if (titles.isEmpty()) throw IllegalStateException("Le fournisseur renvoie un catalogue vide.")
        return saveCatalogue(provider, Catalogue(titles, categories, System.currentTimeMillis()))
    }

    /**
     * Writes the JSON by hand, one title at a time, instead of building one large JSONObject; the
     * layout matches what cachedJson reads back. The binary copy is written only after the JSON
     * commit, because it records that finished file's time and length, and its failure is ignored.
     */
    private fun saveCatalogue(provider: Provider, catalogue: Catalogue): Catalogue {
        val (titles, categories) = catalogue
        val target = AtomicFile(cacheFile(provider))
        val output = target.startWrite()
        try {
            output.bufferedWriter().apply {
                write("{\"updated\":${catalogue.updated},\"titles\":[")
                titles.forEachIndexed { index, title ->
                    if (index > 0) write(",")
                    write(title.json().toString())
                }
                write("],\"categories\":[")
                categories.forEachIndexed { index, category ->
                    if (index > 0) write(",")
                    write(JSONObject().put("", category.id).put("name", category.name).put("kind", category.kind).toString())
                }
                write("]}")
                // The buffered writer is flushed but not closed: finishWrite needs the underlying
                // stream open, and any bytes left unflushed would be missing from the committed
                // file.
                flush()
            }
            target.finishWrite(output)
        } catch (exception: Exception) {
            target.failWrite(output)
            throw exception
        }
        runCatching { writeBinary(provider, catalogue) }
        return catalogue
    }

    /**
     * Follows redirects by hand: each of the six iterations makes one request. Five redirects
     * followed by a 200 still parse, but six redirects in a row end at the throw below. Relative
     * Location headers are resolved against the current target, and the final URL is the base for
     * parsing the playlist.
     */
    private fun m3uCatalogue(provider: Provider, requestClient: OkHttpClient = client): Catalogue {
        var target = Transport.secure(M3uPlaylist.mediaUrl(provider.server))
        repeat(6) {
            requestClient.newCall(
                okhttp3.Request.Builder().url(target).header("User-Agent", "ObsarenTV/0.1").build()
            ).execute().use { response ->
                if (response.code in setOf(301, 302, 303, 307, 308)) {
                    val location = response.header("Location")
                        ?: throw IllegalStateException("Redirection M3U invalide.")
                    val next = Transport.secure(M3uPlaylist.mediaUrl(location, target))
                    // Refuses to go from https to http during a redirect; require throws
                    // IllegalArgumentException.
                    require(target.scheme != "https" || next.scheme == "https")
                    target = next
                    return@repeat
                }
                if (!response.isSuccessful) throw IllegalStateException("Playlist inaccessible.")
                val body = response.body ?: throw IllegalStateException("Playlist vide.")
                val data = java.io.ByteArrayOutputStream()
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Checked before each write, so a body of exactly 32 MiB is accepted and
                        // one more byte throws.
                        check(data.size() + count <= 32 * 1024 * 1024)
                        data.write(buffer, 0, count)
                    }
                }
                val bytes = data.toByteArray()
                // Strict UTF-8 decoding reports malformed bytes instead of replacing them, and any
                // failure re-decodes the same bytes as windows-1252.
                val text = runCatching {
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                        .decode(java.nio.ByteBuffer.wrap(bytes))
                        .toString()
                }.getOrElse { String(bytes, java.nio.charset.Charset.forName("windows-1252")) }
                return M3uPlaylist.parse(text, target)
            }
        }
        throw IllegalStateException("Trop de redirections M3U.")
    }

    /**
     * Uses the main client with its longer timeouts.
     */
    fun detail(provider: Provider, title: Title): Detail = detail(provider, title, client)

    /**
     * Same lookup with the short-timeout client, for artwork paths that must not wait long.
     */
    fun artworkDetail(provider: Provider, title: Title): Detail =
        detail(provider, title, artworkClient)

    /**
     * M3U entries and live channels return the title unchanged without a request. Films and series
     * query their info endpoint, read episodes grouped by season key, and merge remote fields over
     * the local title; a season key that is not a number counts as season 1.
     */
    private fun detail(provider: Provider, title: Title, requestClient: OkHttpClient): Detail {
        if (provider.isM3u) return Detail(title)
        if (title.kind == "live") return Detail(title)
        val data = api(
            provider,
            if (title.kind == "film") "get_vod_info" else "get_series_info",
            (if (title.kind == "film") "" else "series_id") to title.sourceId,
            requestClient
        )
        val info = data.optJSONObject("info") ?: JSONObject()
        val episodes = mutableListOf<Episode>()
        data.optJSONObject("episodes")?.let { byNumber ->
            byNumber.keys().forEach { season ->
                Store.array(byNumber.optJSONArray(season) ?: return@forEach).forEach { item ->
                    val episodeInfo = item.optJSONObject("info")
                    // First candidate label that still shows something once the series name is removed.
                    val name = sequenceOf(
                        item.optString("title"),
                        episodeInfo?.optString("name").orEmpty(),
                        episodeInfo?.optString("title").orEmpty(),
                        item.optString("name")
                    ).map { it.clean() }
                        .firstOrNull { EpisodeNames.display(title.name, it).isNotBlank() }
                        .orEmpty()
                    if (item.optString("").matches(Regex(""))) {
                        episodes += Episode(
                            item.optString(""), season.toIntOrNull() ?: 1,
                            item.optInt("episode_num"), name,
                            item.optString("container_extension", "").safeExtension()
                        )
                    }
                }
            }
        }
        // backdrop_path may arrive as an array, in which case the first entry is used, or as a
        // string; any other type keeps the title's backdrop.
        val backdrop = when (val value = info.opt("backdrop_path")) {
            is JSONArray -> value.optString(0)
            is String -> value
            else -> title.backdrop
        }
        // is_adult set to 1 forces 18. Otherwise the provider classification is used, and the
        // larger of local and remote wins, so detail never lowers a rating: local 12 and remote 16
        // give 16.
        val remoteMinimumAge = if (info.optInt("is_adult") == 1) 18 else ageClassification(info)
        // Poster prefers movie_image, then cover, then the current poster. Plot falls back from
        // plot to description to the current plot, and an invalid extension is normalised by
        // safeExtension.
        val detailed = PreferredSynopsis.merge(title.copy(
            poster = info.optString(
                "movie_image",
                info.optString("cover", title.poster)
            ),
            backdrop = backdrop,
            extension = (data.optJSONObject("movie_data")?.optString(
                "container_extension",
                title.extension
            ) ?: title.extension).safeExtension(),
            plot = info.optString("plot").clean().ifBlank {
                info.optString("description").clean().ifBlank { title.plot }
            },
            genre = info.optString("genre", title.genre).clean(),
            trailer = youtubeKey(info.optString("youtube_trailer")) ?: title.trailer,
            minimumAge = maxOf(title.minimumAge, remoteMinimumAge),
            plotLanguage = ""
        ), title)
        // Episodes are ordered by season and then by number; cast falls back to actors when blank.
        return Detail(
            detailed,
            episodes.sortedWith(compareBy(Episode::season, Episode::number)),
            info.optString("director").clean(),
            info.optString("cast").clean().ifBlank { info.optString("actors").clean() }
        )
    }

    /**
     * Returns display text, not structured data: a fixed message for M3U, for a missing listing
     * array or for no programme running now. Timestamps are epoch seconds, and end_timestamp
     * stands in for a missing stop_timestamp.
     */
    fun epg(provider: Provider, title: Title): String {
        if (provider.isM3u) return "Guide TV non fourni par cette playlist"
        val listings = api(
            provider, "get_short_epg", "stream_id" to title.sourceId
        ).optJSONArray("epg_listings") ?: return "Programme non communiqué"
        val now = System.currentTimeMillis() / 1000
        val current = Store.array(listings).firstOrNull {
            it.optLong("start_timestamp") <= now &&
                it.optLong("stop_timestamp", it.optLong("end_timestamp")) > now
        } ?: return "Programme non communiqué"
        val timeFormat = DateTimeFormatter.ofPattern("").withZone(ZoneId.systemDefault())
        // Prefers a positive timestamp, formatted in the device zone; otherwise it takes the last
        // eight characters of the text field and keeps the first five, so "… 20:30:00" gives
        // "20:30".
        fun time(field: String): String {
            val stamp = if (field == "start") current.optLong("start_timestamp")
                else current.optLong("stop_timestamp", current.optLong("end_timestamp"))
            if (stamp > 0) return timeFormat.format(java.time.Instant.ofEpochSecond(stamp))
            return current.optString(field).takeLast(8).take(5)
        }
        // Titles are tried as Base64 first; when decoding throws, the cleaned raw text is used.
        fun decode(value: String): String = try {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        } catch (_: Exception) {
            value.clean()
        }
        return decode(current.optString("title")) + "" + time("start") + "" + time("end")
    }

    /**
     * Shares replayTables with replays, with a five-minute lifetime. A missing listing is stored
     * as an empty array, so a channel with no data is not asked again within that window.
     * Concurrent misses may both fetch, and the later write replaces the earlier one.
     */
    fun liveGuide(provider: Provider, channel: Title): List<LiveProgramme> {
        if (provider.isM3u) return emptyList()
        val key = provider to channel.sourceId
        val cached = replayTables[key]
        val rows = if (cached != null && System.currentTimeMillis() - cached.first < 300_000) {
            cached.second
        } else {
            replayRequests.acquire()
            try {
                (api(provider, "get_simple_data_table", "stream_id" to channel.sourceId)
                    .optJSONArray("epg_listings") ?: JSONArray())
                    .also { replayTables[key] = System.currentTimeMillis() to it }
            } finally {
                replayRequests.release()
            }
        }
        return LiveGuide.parse(rows)
    }

    /**
     * Missing live categories only leave titles without category names, but a missing stream list
     * throws.
     */
    fun replayChannels(provider: Provider): List<Title> {
        if (provider.isM3u) return emptyList()
        val categoryRows = api(provider, "get_live_categories").optJSONArray("rows") ?: JSONArray()
        val categories = Store.array(categoryRows).map {
            Category(it.optString("category_id"), it.optString("category_name").clean(), "live")
        }
        val rows = api(provider, "get_live_streams").optJSONArray("rows")
            ?: throw IllegalStateException("Chaînes indisponibles.")
        return replayChannelsFrom(Store.array(rows).mapNotNull {
            Title.fromXtream(it, "live", categories)
        })
    }

    /**
     * Keeps live channels with at least one archive day, one per id. Numbered channels come first
     * in ascending number, then unnumbered ones by searchName: numbers 5, 0, 2 sort as 2, 5, then
     * the 0.
     */
    fun replayChannelsFrom(titles: List<Title>): List<Title> =
        titles
            .filter { it.kind == "live" && it.archiveDays > 0 }
            .distinctBy { it.id }
            .sortedWith(compareBy<Title> { if (it.tntNumber > 0) 0 else 1 }.thenBy { it.tntNumber }.thenBy { it.searchName })

    /**
     * Uses the same cached table as liveGuide. Rows that ReplaySchedule cannot turn into a
     * programme are dropped, duplicates by id are removed, and the most recently added come first.
     */
    fun replays(provider: Provider, channel: Title): List<Title> {
        if (provider.isM3u) return emptyList()
        val key = provider to channel.sourceId
        val cached = replayTables[key]
        val rows = if (cached != null && System.currentTimeMillis() - cached.first < 300_000) {
            cached.second
        } else {
            replayRequests.acquire()
            try {
                (api(provider, "get_simple_data_table", "stream_id" to channel.sourceId)
                    .optJSONArray("epg_listings") ?: JSONArray())
                    .also { replayTables[key] = System.currentTimeMillis() to it }
            } finally {
                replayRequests.release()
            }
        }
        return Store.array(rows)
            .mapNotNull { ReplaySchedule.programme(channel, it) }
            .distinctBy { it.id }
            .sortedByDescending { it.added }
    }

    /**
     * Searches TMDB for two media kinds in turn and takes the first result whose name, original
     * name, title or original title equals the given name after fold. It prefers a backdrop over a
     * poster, and the path must start with "/". A blank token returns null without a request.
     */
    fun replayArtwork(name: String, token: String): String? {
        if (token.isBlank()) return null
        listOf("", "movie").forEach { kind ->
            val result = JSONObject(
                get(
                    "https://api.themoviedb.org/3/search/$kind".toHttpUrl().newBuilder()
                        .addQueryParameter("query", name)
                        .addQueryParameter("language", "")
                        .addQueryParameter("include_adult", "false")
                        .build(),
                    token
                )
            )
            val match = Store.array(result.optJSONArray("results") ?: JSONArray()).firstOrNull {
                listOf("name", "original_name", "title", "original_title")
                    .any { key -> it.optString(key).fold() == name.fold() }
            } ?: return@forEach
            val path = match.optString("backdrop_path").takeIf { it.startsWith("/") }
                ?: match.optString("poster_path").takeIf { it.startsWith("/") }
                ?: return@forEach
            return "https://image.tmdb.org/t/p/w780$path"
        }
        return null
    }

    /**
     * Delegates to LandscapeArtwork with a token, so the artwork can be looked up remotely.
     */
    fun presentation(title: Title, token: String): Title =
        landscapeArtwork.presentation(title, token)

    /**
     * Same delegate with no token, so only what LandscapeArtwork already holds can be used.
     */
    fun cachedPresentation(title: Title): Title = landscapeArtwork.presentation(title, "")

    /**
     * A trailer already on the title wins and is normalised with youtubeKey. Otherwise a TMDB
     * match is searched for, and its video lists are scanned for the first official YouTube
     * Trailer or Teaser. A blank token returns null.
     */
    fun trailer(title: Title, token: String): String? {
        title.trailer.takeIf(String::isNotBlank)?.let { return youtubeKey(it) }
        if (token.isBlank()) return null
        val media = if (title.kind == "film") "movie" else ""
        val search = JSONObject(
            get(
                "https://api.themoviedb.org/3/search/$media".toHttpUrl().newBuilder()
                    .addQueryParameter("query", title.name)
                    .addQueryParameter("language", "")
                    .addQueryParameter("include_adult", "false")
                    .build(),
                token
            )
        )
        // A result matches when its localised or original name equals the title after fold and, if
        // the title has a year, the first four characters of its release or first-air date equal
        // that year.
        val match = Store.array(search.optJSONArray("results") ?: JSONArray()).firstOrNull {
            val name = it.optString(if (media == "movie") "title" else "name")
            val original = it.optString(if (media == "movie") "original_title" else "original_name")
            val year = it.optString(if (media == "movie") "release_date" else "first_air_date").take(4)
            (name.fold() == title.name.fold() || original.fold() == title.name.fold()) &&
                (title.year.isBlank() || year == title.year)
        } ?: return null
        listOf("", "").forEach { language ->
            val videos =
                JSONObject(
                    get("https://api.themoviedb.org/3/$media/${match.getInt("")}/videos?language=$language".toHttpUrl(), token)
                )
            Store.array(videos.optJSONArray("results") ?: return@forEach).firstOrNull {
                it.optString("site") == "YouTube" && it.optBoolean("official") &&
                    it.optString("type") in listOf("Trailer", "Teaser")
            }?.let { return youtubeKey(it.optString("key")) }
        }
        return null
    }

    /**
     * Builds playback URLs without network access, so it lives in the companion object.
     */
    companion object {
        /**
         * M3U entries must be a film or a live channel with a direct URL. Replays use the
         * timeshift path with credentials, duration in 1..1440 minutes, start and id. Everything
         * else uses series, live or movie followed by the credentials and an id-with-extension
         * segment; the credentials become path segments in the URL.
         */
        fun streamUrl(
            provider: Provider,
            title: Title,
            episode: Episode? = null,
            liveHls: Boolean = true
        ): String {
            if (provider.isM3u) {
                require(title.kind in setOf("film", "live") && title.directUrl.isNotEmpty())
                return Transport.secure(M3uPlaylist.mediaUrl(title.directUrl)).toString()
            }
            if (title.kind == "replay") {
                require(ReplaySchedule.available(title)) { "Ce replay n’est plus disponible." }
                require(
                    title.sourceId.matches(Regex("")) && title.replayStart.matches(Regex("")) &&
                        title.replayMinutes in 1..1440
                )
                return Transport.secure(
                    provider.server.trimEnd(*charArrayOf())
                ).newBuilder()
                    .addPathSegment("timeshift")
                    .addPathSegment(provider.username)
                    .addPathSegment(provider.password)
                    .addPathSegment(title.replayMinutes.toString())
                    .addPathSegment(title.replayStart)
                    .addPathSegment(title.sourceId + "." + if (liveHls) "" else "")
                    .build()
                    .toString()
            }
            // Series URLs point at an episode id, so an episode is required.
            if (title.kind == "serie") requireNotNull(episode) { "Choisissez un épisode." }
            val segment = when (title.kind) {
                "serie" -> "series"
                "live" -> "live"
                else -> "movie"
            }
            val extension = when {
                title.kind == "live" -> if (liveHls) "" else ""
                // An episode's own extension overrides the title's, and the title's is used when
                // the episode has none.
                episode != null -> episode.extension ?: title.extension
                else -> title.extension
            }
            return Transport.secure(provider.server.trimEnd(*charArrayOf())).newBuilder()
                .addPathSegment(segment).addPathSegment(provider.username).addPathSegment(provider.password)
                .addPathSegment("${episode?.id ?: title.sourceId}.${extension.safeExtension()}")
                .build().toString()
        }
    }
}
