/*
 * Runs a two-phase, server-assisted search over the local catalogue of films, series and replay
 * programmes. Both lookup and replay first require a stored cloud session, fetch its entitlements
 * and check the intelligentSearch permission before sending any search request. Each then sends a
 * "plan" request, builds a local shortlist scored against the plan's names and terms, and sends
 * that shortlist in a "catalogue" request. lookup maps the returned candidates back to local
 * titles by normalized name and year through match, while replay maps them by id. Every request
 * uses a blocking execute, so callers must stay off the main thread.
 */
package fr.obsaren.tv

import android.os.SystemClock
import android.util.Log
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Cloud-assisted intelligent Cinema search. */
object CinemaSearch {
    /**
     * The 65-second call timeout bounds the whole exchange, including reading the response body,
     * while connecting alone may take at most 8 seconds.
     */
    private val client = Transport.strict(OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS).callTimeout(65, TimeUnit.SECONDS).build()

    /** Patterns stripping provider packaging, region prefixes, years and version tags from titles. */
    private val packagingPrefix = Regex("^\\s*(?:\\|[^|]{1,12})+\\|\\s*")
    /**
     * Runs only on lowercased text, so "fr ★ amelie" becomes "amelie".
     */
    private val regionPrefix = Regex("^[a-z]{2,5}\\s*[★☆]\\s*")
    /**
     * Strips a trailing "(1999)" or "- 1999" or "· 1999", so "matrix (1999)" becomes "matrix".
     */
    private val yearSuffix = Regex("\\s*(?:\\((?:19|20)\\d{2}\\)|[-·]\\s*(?:19|20)\\d{2})\\s*$")
    private val versionWords = Regex("\\b(4k|uhd|fhd|hd|vfq|vostfr)\\b")
    /**
     * Group 1 captures a year written in parentheses, or one following a dash or dot at the end of
     * the text, so "Heat - 1995" yields 1995.
     */
    private val embeddedYear = Regex("(?:\\(|[-·]\\s*)((?:19|20)\\d{2})(?:\\)|\\s*$)")
    private val validYear = Regex("(?:19|20)\\d{2}")

    /**
     * Holds the server's criteria text, the local titles it matched, and the deduplicated evidence
     * URLs.
     */
    data class Result(val criteria: String, val titles: List<Title>, val sources: List<String>)

    fun lookup(
        store: Store,
        phrase: String,
        kind: String,
        titles: List<Title>,
    ): Result {
        val session = store.cloudSession()
            ?: throw IllegalStateException("Connectez votre compte Obsaren dans les réglages pour utiliser cette recherche.")
        val (entitlementStatus, entitlementJson) = CloudAccount.entitlements(session)
        val plan = if (entitlementStatus == 200) PremiumStatus.parse(entitlementJson) else null
        plan ?: throw IllegalStateException("Votre offre ne peut pas être vérifiée. Réessayez avec une connexion Internet.")
        // The session is checked again after the entitlement request, so a search never runs on a
        // session that was replaced while that request was in flight.
        if (!store.cloudSessionMatches(session)) throw IllegalStateException("Le compte a changé. Relancez la recherche.")
        if (!plan.allows("intelligentSearch"))
            throw IllegalStateException("Passez à Obsaren Premium pour profiter de la recherche IA. La recherche par titre reste disponible.")
        val started = SystemClock.elapsedRealtime()
        // The plan reply provides the names and terms for the shortlist and the needsWeb flag for
        // the second request.
        val first = lookupSend(session, lookupBody(phrase, kind, store).put("phase", "plan"))
        Log.i("ObsarenSearchPerf", "planMs=${SystemClock.elapsedRealtime() - started}")
        val shortlistStarted = SystemClock.elapsedRealtime()
        val shortlist = shortlist(titles, first, kind)
        Log.i("ObsarenSearchPerf", "shortlistMs=${SystemClock.elapsedRealtime() - shortlistStarted} count=${shortlist.length()}")
        val verificationStarted = SystemClock.elapsedRealtime()
        // When the plan omits needsWeb, the catalogue phase asks for it as true.
        val second = lookupSend(
            session,
            lookupBody(phrase, kind, store)
                .put("phase", "catalogue")
                .put("needsWeb", first.optBoolean("needsWeb", true))
                .put("catalogue", shortlist),
        )
        Log.i("ObsarenSearchPerf", "verificationMs=${SystemClock.elapsedRealtime() - verificationStarted}")
        // A reply without candidates yields no sources, and match then returns an empty list.
        val candidates = second.optJSONArray("candidates")?.let(Store::array).orEmpty()
        // A missing url becomes an empty string, whose URI has no scheme, so it is dropped. Only
        // https URLs with a dotted host, no user info and no explicit port are kept, unparsable
        // ones fall to false, and distinct keeps the first occurrence of each.
        val sources = candidates.mapNotNull { it.optJSONObject("evidence")?.optString("url") }
            .filter { raw ->
                runCatching {
                    val uri = URI(raw)
                    uri.scheme == "https" && uri.host?.contains(".") == true &&
                        uri.userInfo == null && uri.port == -1
                }.getOrDefault(false)
            }
            .distinct()
        return Result(second.optString("criteria"), match(titles, second), sources)
    }

    /**
     * Any error reply is turned into an IllegalStateException carrying the server's "error" text
     * or a fallback message. A blank body parses as an empty object, so a failed response with no
     * body still gets the fallback.
     */
    private fun lookupSend(session: JSONObject, payload: JSONObject): JSONObject {
        val request = Request.Builder().url("https://account.cinema-app.example/v1/search")
            .header("Authorization", "Bearer ${session.getString("token")}")
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body has already been read in full, and anything longer than one million
            // characters is rejected before it is parsed.
            check(raw.length <= 1_000_000)
            val json = JSONObject(raw.ifBlank { "{}" })
            if (!response.isSuccessful)
                throw IllegalStateException(json.optString("error", "Recherche indisponible. Réessayez par titre."))
            return json
        }
    }

    /**
     * A new object is built for each phase because put changes the object it is called on.
     */
    private fun lookupBody(phrase: String, kind: String, store: Store) =
        JSONObject().put("query", phrase).put("kind", kind).put("metadataToken", store.tmdbToken())

    /**
     * Selects replay programmes with the server's help. The ids it returns are matched against the
     * local shortlist, and programmes whose replay has expired are dropped.
     */
    fun replay(store: Store, phrase: String, titles: List<Title>, channels: List<Title>): List<Title> {
        val session = store.cloudSession()
            ?: throw IllegalStateException("Connectez votre compte Obsaren pour utiliser cette recherche.")
        val (entitlementStatus, entitlementJson) = CloudAccount.entitlements(session)
        val plan = if (entitlementStatus == 200) PremiumStatus.parse(entitlementJson) else null
        plan ?: throw IllegalStateException("Votre offre ne peut pas être vérifiée. Réessayez avec une connexion Internet.")
        if (!store.cloudSessionMatches(session)) throw IllegalStateException("Le compte a changé. Relancez la recherche.")
        if (!plan.allows("intelligentSearch"))
            throw IllegalStateException("Passez à Obsaren Premium pour profiter de la recherche IA. La recherche par titre reste disponible.")
        // Posts to the same endpoint as lookupSend and handles error replies in the same way.
        fun send(payload: JSONObject): JSONObject {
            val request = Request.Builder().url("https://account.cinema-app.example/v1/search")
                .header("Authorization", "Bearer ${session.getString("token")}")
                .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
                if (!response.isSuccessful)
                    throw IllegalStateException(json.optString("error", "Recherche indisponible. Essayez par titre."))
                return json
            }
        }
        // Unlike lookupBody, no metadata token is sent and the kind is always "replay".
        fun body() = JSONObject().put("query", phrase).put("kind", "replay")
        Log.i("ObsarenReplaySearch", "plan started")
        val first = send(body().put("phase", "plan"))
        Log.i("ObsarenReplaySearch", "plan completed; rows=${titles.size}")
        // Terms come before names, each reduced to its search words joined by spaces, and hints
        // that become blank are discarded.
        val wantedHints = listOf("terms", "names").flatMap { key ->
            first.optJSONArray(key)?.let { values ->
                (0 until values.length()).map { ReplayCollection.searchWords(values.optString(it)).joinToString(" ") }
            }.orEmpty()
        }.filter { it.isNotBlank() }
        // If two channels share a sourceId, the one listed later wins.
        val channelNamesBySourceId = channels.associate { channel -> channel.sourceId to channel.name }
        // Each distinct programme scores one point per hint that occurs as a substring of its
        // name, plot and channel text. Rows are ranked by score and then by newest added, and only
        // the first 200 are sent.
        val rows = titles.distinctBy { it.id }.map { title ->
            val sourceName = channelNamesBySourceId[title.sourceId].orEmpty()
            val text = ReplayCollection.searchWords("${title.name} ${title.plot} $sourceName").joinToString(" ")
            title to wantedHints.count { text.contains(it) }
        }.sortedWith(compareByDescending<Pair<Title, Int>> { it.second }.thenByDescending { it.first.added })
            .take(REPLAY_SHORTLIST_LIMIT).map { it.first }
        val catalogue = JSONArray(rows.map { title ->
            val sourceName = channelNamesBySourceId[title.sourceId].orEmpty()
            JSONObject()
                .put("id", title.id.take(100))
                .put("title", title.name.take(200))
                .put("description", title.plot.take(1000))
                .put("channel", sourceName.take(150))
                .put("start", title.added)
                .put("minutes", title.replayMinutes)
        })
        Log.i("ObsarenReplaySearch", "selection started; rows=${rows.size}")
        val answer = send(body().put("phase", "catalogue").put("catalogue", catalogue))
        Log.i("ObsarenReplaySearch", "selection completed")
        val chosen = answer.optJSONArray("candidates")?.let(Store::array).orEmpty()
            .map { it.getString("id") }.toSet()
        // The result keeps shortlist order rather than server order. Programmes the server names
        // outside the shortlist, or whose replayExpires is not after the current time in seconds,
        // are dropped.
        return rows.filter { chosen.contains(it.id) && it.replayExpires > System.currentTimeMillis() / 1000 }
    }

    private const val REPLAY_SHORTLIST_LIMIT = 200

    /**
     * Hints are normalized with the same function used for local names, so exact set membership
     * works; a missing key gives an empty set.
     */
    private fun shortlistHints(plan: JSONObject, key: String): Set<String> =
        plan.optJSONArray(key)?.let { values ->
            (0 until values.length()).map { normalized(values.optString(it)) }
                .filter(String::isNotBlank).toSet()
        }.orEmpty()

    /** Builds a catalogue of at most 20 local films and series scored against the plan's names and terms. */
    internal fun shortlist(titles: List<Title>, plan: JSONObject, kind: String): JSONArray {
        val names = shortlistHints(plan, "names")
        val terms = shortlistHints(plan, "terms")
        val seen = mutableSetOf<String>()
        val selected = titles.asSequence().filter { it.kind in setOf("film", "serie") }
            .filter { kind == "all" || kind == it.kind }
            .mapNotNull { title ->
                val cinemaName = title.cinemaName
                val text = title.cinemaText
                // A name hit is worth 100 and each term found with a space on both sides in
                // cinemaText is worth 3. A name hit with two terms therefore scores 106.
                val score = (if (cinemaName in names) 100 else 0) + terms.count { text.contains(" $it ") } * 3
                // Because of short-circuiting, only scoring titles are deduplicated, and the first
                // one in input order wins for each kind, name and year. The year comes from the
                // first four characters of the year field, then from a year embedded in the name,
                // and is otherwise 0.
                if (score == 0 || !seen.add("${title.kind}|$cinemaName|${title.year.take(4).toIntOrNull()
                        ?: embeddedYear.find(title.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0}"))
                    return@mapNotNull null
                val year = title.year.take(4).toIntOrNull()
                    ?: embeddedYear.find(title.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                score to JSONObject()
                    .put("id", title.id.take(100))
                    .put("title", title.name.take(200))
                    .put("kind", title.kind)
                    .put("year", year)
            }
            .sortedByDescending { it.first }.take(20).map { it.second }.toList()
        return JSONArray(selected)
    }

    /**
     * Non-ASCII text is folded and ASCII text lowercased; packaging, region, year and version noise
     * is then stripped and runs of non-alphanumeric characters collapse to single spaces.
     */
    internal fun normalized(value: String) = buildString {
        // ASCII-only text is simply lowercased; any character at or above code 128 sends the whole
        // value through fold.
        val lower = if (value.any { it.code >= 128 }) fold(value) else value.lowercase()
        val conjunction = SearchText.conjunctions(lower)
        // Each regex runs only when a cheap check shows it could match. "vf" covers vfq and "vost"
        // covers vostfr.
        val unpackaged = if ('|' in conjunction) packagingPrefix.replace(conjunction, "") else conjunction
        val unregioned = if ('★' in unpackaged || '☆' in unpackaged) regionPrefix.replace(unpackaged, "") else unpackaged
        val unyeared = if (unregioned.trimEnd().lastOrNull().let { it == ')' || it in '0'..'9' })
            yearSuffix.replace(unregioned, "") else unregioned
        val unversioned = if ("4k" in unyeared || "hd" in unyeared || "vf" in unyeared || "vost" in unyeared)
            versionWords.replace(unyeared, "") else unyeared
        // A space is written only before a new alphanumeric character, so leading and trailing
        // separators vanish. For example, "star  wars: ep.4" becomes "star wars ep 4".
        var lastWasSpace = false
        var index = 0
        while (index < unversioned.length) {
            val codePoint = unversioned.codePointAt(index)
            val type = Character.getType(codePoint)
            val alphanumeric = Character.isLetter(codePoint) || type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                type == Character.LETTER_NUMBER.toInt() || type == Character.OTHER_NUMBER.toInt()
            if (alphanumeric) {
                if (lastWasSpace && isNotEmpty()) append(' ')
                appendCodePoint(codePoint)
                lastWasSpace = false
            } else {
                lastWasSpace = true
            }
            // Code points outside the basic plane advance the index by two chars.
            index += Character.charCount(codePoint)
        }
    }

    internal fun match(titles: List<Title>, answer: JSONObject): List<Title> {
        val candidates = answer.optJSONArray("candidates")?.let(Store::array).orEmpty()
            .filter { it.optString("kind") in setOf("film", "serie") }
        // Maps each kind and normalized name to the set of years the candidates give for it; a
        // missing year is recorded as "0".
        val index = mutableMapOf<Pair<String, String>, MutableSet<String>>()
        for (candidate in candidates) {
            val kind = candidate.optString("kind")
            val names = candidate.optJSONArray("names") ?: continue
            for (i in 0 until names.length()) {
                val key = normalized(names.optString(i))
                if (key.isNotBlank()) index.getOrPut(kind to key) { mutableSetOf() }
                    .add(candidate.optInt("year").toString())
            }
        }
        return titles.filter { title ->
            val years = index[title.kind to title.cinemaName] ?: return@filter false
            // A title with a known year must match one of the recorded years. A title without one
            // is accepted only when a single year is recorded, so with "dune" listed for 1984 and
            // 2021, an undated "Dune" is rejected.
            val year = title.year.take(4).takeIf(validYear::matches) ?: embeddedYear.find(title.name)?.groupValues?.get(1)
            if (year != null) year in years else years.size == 1
        }
    }
}
