/*
 * Keeps every value in one private preferences file, either as JSON text or as string sets, and
 * rebuilds objects on each read, so nothing is cached between calls. Library data such as
 * favorites, progress, watched episodes, replays and shortcuts sits under keys scoped by the
 * current provider and profile, so switching either one shows a separate set. Cloud sync state has
 * three parts: a session with an epoch that changes on every sign-in or sign-out, per-account
 * source state, and two sets of source keys. One set records removed sources and the other records
 * deletions still to send. Parental control keeps its keys under one prefix, and visible applies
 * the stored mode and blocks to title lists.
 */
package fr.obsaren.tv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'état de l'application dans les SharedPreferences. Les écritures qui relisent une valeur se
 * font sous CloudSync.lock, comme celles de la synchronisation.
 */
class Store(context: Context) {
    /**
     * Exposed so other code can read or watch the same file; writes through it bypass the locking
     * done here.
     */
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("store", Context.MODE_PRIVATE)

    /**
     * Returns [empty] both when the key is absent and when it holds null, so callers can always
     * parse the result.
     */
    private fun json(key: String, empty: String = "{}") = prefs.getString(key, empty) ?: empty
    /**
     * Copies the set, so adding to or removing from the returned set never touches the instance
     * the preferences keep.
     */
    private fun strings(key: String) = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
    /**
     * Builds the per-provider, per-profile key; for example provider "p1", profile "main" and name
     * "favorites" give "data:p1:main:favorites".
     */
    private fun field(name: String, providerId: String = provider()?.id.orEmpty(), profileId: String = profile().id) =
        "data:$providerId:$profileId:$name"

    /**
     * Null when signed out; the stored JSON holds token, accountId and deviceName.
     */
    fun cloudSession(): JSONObject? = prefs.getString("cloudSession", null)?.let(::JSONObject)
    /**
     * Counts session changes, starting from 0, so work started under an older session can notice
     * the change.
     */
    fun cloudSessionEpoch(): Long = prefs.getLong("cloudSessionEpoch", 0L)
    /**
     * Ignores deviceName, so a renamed device still matches; false when no session is stored.
     */
    fun cloudSessionMatches(session: JSONObject): Boolean = cloudSession()?.let {
        it.optString("token") == session.optString("token") && it.optString("accountId") == session.optString("accountId")
    } == true
    /**
     * Always false while signed out, even if the flag was left behind.
     */
    fun cloudAuthenticationRequired() = cloudSession() != null && prefs.getBoolean("cloudAuthenticationRequired", false)

    /** Une réponse 401 oblige à associer de nouveau la TV ; une réponse 200 lève cette obligation. */
    fun recordCloudAuthentication(session: JSONObject, status: Int) = synchronized(CloudSync.lock) {
        // Checking the session first means a reply that arrives after a sign-out or re-pairing
        // cannot flag the new session; any status other than 200 or 401 changes nothing.
        if (cloudSessionMatches(session) && (status == 200 || status == 401))
            prefs.edit().putBoolean("cloudAuthenticationRequired", status == 401).commit()
    }

    fun saveCloudSession(token: String, accountId: String, deviceName: String) = synchronized(CloudSync.lock) {
        // Re-pairing clears the authentication flag and bumps the epoch in the same commit; check
        // throws if the commit fails.
        check(prefs.edit().putString("cloudSession", JSONObject().put("token", token).put("accountId", accountId)
            .put("deviceName", deviceName).toString()).remove("cloudAuthenticationRequired")
            .putLong("cloudSessionEpoch", cloudSessionEpoch() + 1).commit())
    }

    /** Only the session goes: providers, profiles and the library stay on this TV. */
    fun clearCloudSession() = synchronized(CloudSync.lock) {
        // Also bumps the epoch, so a sign-out counts as a session change just like a sign-in.
        check(prefs.edit().remove("cloudSession").remove("cloudAuthenticationRequired")
            .putLong("cloudSessionEpoch", cloudSessionEpoch() + 1).commit())
    }

    /**
     * Providers saved without a type are read as "xtream"; a missing id, name, server, username or
     * password makes getString throw.
     */
    fun providers(): List<Provider> = array(JSONArray(json("providers", "[]"))).map {
        Provider(it.getString("id"), it.getString("name"), it.getString("server"), it.getString("username"),
            it.getString("password"), it.optString("type", "xtream"))
    }
    /** The selected provider, else the first one. */
    fun provider(): Provider? = providers().let { list -> list.find { it.id == prefs.getString("provider", null) } ?: list.firstOrNull() }
    /**
     * Applied asynchronously; an id that matches no provider makes provider() fall back to the
     * first.
     */
    fun selectProvider(id: String) { prefs.edit().putString("provider", id).apply() }
    /**
     * The whole list is rewritten in one commit, and check throws if the commit fails.
     */
    private fun putProviders(list: List<Provider>) = check(prefs.edit().putString("providers", JSONArray(list.map {
        JSONObject().put("id", it.id).put("name", it.name).put("server", it.server).put("username", it.username)
            .put("password", it.password).put("type", it.type)
    }).toString()).commit())

    /**
     * Inserts or replaces by id. A source deleted earlier is restored at its deleted revision, and
     * the source an edit leaves behind is deleted from the account.
     */
    fun saveProvider(provider: Provider) = synchronized(CloudSync.lock) {
        val list = providers().toMutableList()
        val index = list.indexOfFirst { it.id == provider.id }
        val key = CloudSync.source(provider)
        // An edit that changes the provider's source key forgets the old key, queuing it for
        // deletion from the account.
        if (index >= 0 && CloudSync.source(list[index]) != key) forget(CloudSync.source(list[index]))
        // Saving a provider whose source was removed earlier takes it off both sets and flags it
        // for restoration. The flag is only set when the account's state already has an entry for
        // the key.
        if (sourceRemoved(key)) {
            acceptSourceRestoration(key)
            val state = sourceState()
            state.optJSONObject(key)?.let { it.put("restore", true).put("restoreRevision", it.optLong("revision")) }
            saveSourceState(state)
        }
        // Replacing in place keeps the provider's position in the list; a new id is appended.
        if (index >= 0) list[index] = provider else list += provider
        putProviders(list)
    }

    fun removeProvider(id: String) = synchronized(CloudSync.lock) {
        val list = providers()
        // An unknown id changes nothing; the list is still rewritten, unchanged.
        list.find { it.id == id }?.let { forget(CloudSync.source(it)) }
        putProviders(list.filter { it.id != id })
    }

    /**
     * Marks the key as removed and queues it for deletion; adding a key the sets already hold
     * changes nothing.
     */
    private fun forget(key: String) = check(prefs.edit().putStringSet("sourceRemovals", strings("sourceRemovals") + key)
        .putStringSet("sourceDeletions", strings("sourceDeletions") + key).commit())
    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    fun sourceFingerprint(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    fun sourceRemoved(key: String) = key in strings("sourceRemovals")
    fun pendingSourceDeletions(): Collection<String> = strings("sourceDeletions")
    /**
     * State is kept per account id. While signed out this returns an empty object, and
     * saveSourceState then writes nothing.
     */
    fun sourceState() = JSONObject(cloudSession()?.let { json("cloudSourceState:" + it.optString("accountId")) } ?: "{}")
    fun saveSourceState(state: JSONObject) {
        cloudSession()?.let { check(prefs.edit().putString("cloudSourceState:" + it.optString("accountId"), state.toString()).commit()) }
    }

    /** Returns true when a local provider went with the source. */
    fun recordSourceDeletion(key: String, revision: Long): Boolean = synchronized(CloudSync.lock) {
        val state = sourceState()
        // Merges into any existing entry, so fields such as restore survive while revision and
        // deleted are overwritten.
        state.put(key, (state.optJSONObject(key) ?: JSONObject()).put("revision", revision).put("deleted", true))
        saveSourceState(state)
        // The deletion no longer needs sending, so the key leaves the pending set but stays among
        // the removals.
        check(prefs.edit().putStringSet("sourceRemovals", strings("sourceRemovals") + key)
            .putStringSet("sourceDeletions", strings("sourceDeletions") - key).commit())
        val list = providers()
        val kept = list.filter { CloudSync.source(it) != key }
        // Rewrites the providers only when one matched, to avoid a needless commit.
        if (kept.size != list.size) putProviders(kept)
        kept.size != list.size
    }

    /**
     * Undoes forget for one key; a key in neither set changes nothing.
     */
    fun acceptSourceRestoration(key: String) = check(prefs.edit().putStringSet("sourceRemovals", strings("sourceRemovals") - key)
        .putStringSet("sourceDeletions", strings("sourceDeletions") - key).commit())

    fun mediaEvent(provider: Provider, event: String) {
        // Stores the current time in ms per provider and event name, so a repeated event replaces
        // the earlier stamp.
        prefs.edit().putLong("mediaEvent:${provider.id}:$event", System.currentTimeMillis()).apply()
    }

    /**
     * With no profiles saved, a single "main" profile stands in, so the list is never empty.
     */
    fun profiles(): List<Profile> = array(JSONArray(json("profiles", "[]"))).map { Profile(it.getString(""), it.getString("name")) }
        .ifEmpty { listOf(Profile("main", "Principal")) }
    /**
     * Falls back to the first profile when the saved selection is missing or stale; it cannot
     * throw, because profiles() is never empty.
     */
    fun profile(): Profile = profiles().let { list -> list.find { it.id == prefs.getString("profile", null) } ?: list.first() }

    /**
     * Reads a per-provider, per-profile id set, for example "favorites" or "liveFavorites".
     */
    fun ids(name: String): Set<String> = strings(field(name))
    /**
     * Maps each title id to the ms time it was added; explicit ids allow reading another provider
     * or profile.
     */
    fun favoriteAddedAt(providerId: String = provider()?.id.orEmpty(), profileId: String = profile().id): Map<String, Long> =
        JSONObject(json(field("favoriteAddedAt", providerId, profileId))).let { dates -> dates.syncKeys().associateWith { dates.optLong(it) } }
    /** Channels go to liveFavorites; other titles to favorites, with the date they were added. */
    fun setFavorite(title: Title, add: Boolean) = synchronized(CloudSync.lock) {
        val name = if (title.kind == "live") "liveFavorites" else "favorites"
        // Dates are computed for live channels too, but only the favorites branch writes them
        // back.
        val dates = JSONObject(json(field("favoriteAddedAt")))
        if (add) dates.put(title.id, System.currentTimeMillis()) else dates.remove(title.id)
        // The set update and, for favorites, the date map are written in one commit.
        prefs.edit().putStringSet(field(name), if (add) ids(name) + title.id else ids(name) - title.id).apply {
            if (name == "favorites") putString(field("favoriteAddedAt"), dates.toString())
        }.commit()
    }
    /**
     * Defaults to "all" when nothing was chosen.
     */
    fun recommendationType() = json("recommendationType", "all")

    /** Most recently saved first, as ResumeOrder sorts them. */
    fun progress(): List<Progress> {
        val records = JSONObject(json(field("progress")))
        // Each record's map key is copied into it as "id" before sorting, since the stored objects
        // do not carry their own title id.
        return ResumeOrder.sorted(records.syncKeys().map { records.getJSONObject(it).put("id", it) }).map {
            Progress(it.getString("id"), it.optString("episode"), it.optLong("position"), it.optLong("duration"),
                it.optString("name"), it.optString("extension"))
        }
    }
    /** The revision of the last server deletion of this title's progress, 0 if none. */
    fun progressRemoval(titleId: String) = prefs.getLong(field("progressRemoval:$titleId:revision"), 0L)

    /** Nothing is saved once a deletion newer than [removalStamp] came in; a finished film is dropped. */
    fun saveProgress(progress: Progress, removalStamp: Long) = synchronized(CloudSync.lock) {
        // Guards against resurrecting progress that the server deleted after this playback began;
        // with an equal revision the save still goes ahead.
        if (progressRemoval(progress.titleId) > removalStamp) return@synchronized
        val records = JSONObject(json(field("progress")))
        // ResumePolicy decides whether to drop the record; otherwise the existing object is
        // updated in place, so fields not set here are kept.
        if (ResumePolicy.remove(progress)) records.remove(progress.titleId)
        else records.put(progress.titleId, (records.optJSONObject(progress.titleId) ?: JSONObject())
            .put("episode", progress.episodeId).put("position", progress.position).put("duration", progress.duration)
            .put("name", progress.name).put("extension", progress.extension).put("localUpdated", System.currentTimeMillis()))
        // Applied asynchronously, unlike the removal marks, which commit.
        prefs.edit().putString(field("progress"), records.toString()).apply()
    }

    /**
     * Takes explicit provider and profile ids, so a deletion for another provider or profile lands
     * under its own key.
     */
    fun markProgressRemoved(titleId: String, providerId: String, profileId: String, revision: Long) = synchronized(CloudSync.lock) {
        val key = field("progressRemoval:$titleId:revision", providerId, profileId)
        // Keeps the highest revision seen; for example, with 7 stored, a late revision 5 leaves 7.
        prefs.edit().putLong(key, maxOf(revision, prefs.getLong(key, 0L))).commit()
    }

    fun markEpisodeWatched(titleId: String, episodeId: String) = synchronized(CloudSync.lock) {
        // Adds the episode to that title's watched set; a repeat changes nothing.
        prefs.edit().putStringSet(field("watched:$titleId"), strings(field("watched:$titleId")) + episodeId).apply()
    }

    fun rememberReplay(title: Title) = synchronized(CloudSync.lock) {
        // Drops any earlier entry with the same id, so replaying a title moves it to the end.
        val kept = array(JSONArray(json(field("replayTitles"), "[]"))).filter { it.optString("id") != title.id }
        // Only the newest 50 are kept; with 50 stored, adding a new title drops the oldest.
        prefs.edit().putString(field("replayTitles"), JSONArray((kept + title.json()).takeLast(50)).toString()).apply()
    }

    /**
     * Null when no configuration is stored for that route, provider and profile.
     */
    fun shortcutConfig(route: String, providerId: String = provider()?.id.orEmpty(), profileId: String = profile().id): JSONObject? =
        prefs.getString(field("shortcuts:$route", providerId, profileId), null)?.let(::JSONObject)
    /** Throws on a configuration that CategoryShortcutConfig refuses. */
    fun putShortcutConfig(route: String, config: JSONObject, providerId: String = provider()?.id.orEmpty(), profileId: String = profile().id) {
        // Validation runs before the editor is written, so a refused configuration leaves the
        // stored one untouched.
        prefs.edit().putString(field("shortcuts:$route", providerId, profileId), CategoryShortcutConfig.validate(route, config).toString()).apply()
    }

    /** The user's TMDB token, else the embedded one, else blank. */
    fun tmdbToken(): String = json("tmdbToken", "").ifBlank { runCatching { EmbeddedTmdb.token() }.getOrDefault("") }

    /**
     * Empty when no channel was selected; the day stays null until one is picked.
     */
    fun replayChannel() = json("replayChannel", "")
    fun selectReplayChannel(channelId: String) { prefs.edit().putString("replayChannel", channelId).apply() }
    fun replayDay(): String? = prefs.getString("replayDay", null)
    fun selectReplayDay(day: String) { prefs.edit().putString("replayDay", day).apply() }

    /**
     * The stored PIN hash alone turns parental control on.
     */
    fun parentalEnabled() = prefs.contains("parentalPin")
    /**
     * Rounds the remaining lock up to whole seconds and keeps it within 0 to 3600; for example, 1
     * ms left gives 1 s.
     */
    fun pinWaitSeconds(): Int = ((prefs.getLong("parentalLockedUntil", 0L) - System.currentTimeMillis() + 999) / 1000).coerceIn(0, 3600).toInt()

    /** From the fifth wrong code on, each one locks the prompt for 30 s, doubled up to 16 min. */
    fun verifyPin(pin: String): Boolean {
        // A locked prompt refuses without checking or counting the attempt.
        if (pinWaitSeconds() > 0) return false
        val decoder = Base64.getDecoder()
        // Hashes the attempt with the stored salt and compares in constant time.
        val ok = MessageDigest.isEqual(Parental.digest(pin, decoder.decode(json("parentalSalt", ""))), decoder.decode(json("parentalPin", "")))
        synchronized(CloudSync.lock) {
            // A correct code resets the count to 0.
            val failures = if (ok) 0 else prefs.getInt("parentalFailures", 0) + 1
            prefs.edit().putInt("parentalFailures", failures).apply {
                // The lock doubles per failure and the shift is capped at 5: failure 5 locks 30 s,
                // 6 locks 60 s, and failure 10 or later locks 960 s.
                if (failures >= 5) putLong("parentalLockedUntil", System.currentTimeMillis() + (30_000L shl minOf(failures - 5, 5)))
            }.commit()
        }
        return ok
    }

    fun setPin(pin: String) {
        // A fresh random 16-byte salt per PIN, so equal PINs give different stored hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        // Setting a PIN also clears the failure count and any lock.
        check(prefs.edit().putString("parentalSalt", encoder.encodeToString(salt))
            .putString("parentalPin", encoder.encodeToString(Parental.digest(pin, salt)))
            .remove("parentalFailures").remove("parentalLockedUntil").commit())
    }

    /** Clears the code, the profiles' modes and the blocks. */
    fun disableParental() {
        // Removes every key starting with "parental", so the salt, failure count, lock,
        // per-profile modes and blocks go together.
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith("parental") }.forEach(::remove) }.commit()
    }
    /**
     * "open" when a profile has no mode set.
     */
    fun parentalMode(profileId: String) = json("parentalMode:$profileId", "open")
    fun setParentalMode(profileId: String, mode: String) { prefs.edit().putString("parentalMode:$profileId", mode).apply() }

    /**
     * Maps each block key to its label, read fresh on every call.
     */
    private fun blocks() = JSONObject(json("parentalBlocks"))
    fun parentalBlocks(): Collection<String> = blocks().syncKeys()
    fun blockLabel(block: String) = blocks().optString(block)
    fun unblock(block: String) = synchronized(CloudSync.lock) {
        prefs.edit().putString("parentalBlocks", blocks().apply { remove(block) }.toString()).commit()
    }
    fun block(title: Title, wholeCategory: Boolean) = synchronized(CloudSync.lock) {
        val blocks = blocks()
        // Keys carry a "category:" or "title:" prefix, so one title id and one category name
        // cannot clash; blocking again overwrites the label.
        if (wholeCategory) blocks.put("category:${title.category}", "Catégorie · ${title.category}")
        else blocks.put("title:${title.id}", title.name)
        prefs.edit().putString("parentalBlocks", blocks.toString()).commit()
    }

    /**
     * A protected profile loses adult titles, the blocked ones, and those its mode excludes.
     * Recommendations ([forYou]) never show adult titles, even to an unrestricted profile.
     */
    fun visible(titles: List<Title>, forYou: Boolean = false): List<Title> {
        // Without a PIN every profile is treated as "open", whatever mode it stores.
        val mode = if (parentalEnabled()) parentalMode(profile().id) else "open"
        // In open mode only recommendation lists drop parental-sensitive titles.
        if (mode == "open") return if (forYou) titles.filterNot { it.parentalSensitive } else titles
        val blocks = blocks()
        return titles.filter {
            // For example, in mode "12" a title with minimumAge 16 is hidden; any other mode apart
            // from "kids" filters only sensitive and blocked titles.
            !it.parentalSensitive && !blocks.has("title:${it.id}") && !blocks.has("category:${it.category}") && when (mode) {
                "12" -> it.minimumAge <= 12
                "16" -> it.minimumAge <= 16
                "kids" -> it.kids
                else -> true
            }
        }
    }

    /**
     * Parses JSON arrays of objects for every list this class reads.
     */
    companion object {
        /** Throws on an element that is not an object. */
        fun array(values: JSONArray?): List<JSONObject> = if (values == null) emptyList() else List(values.length()) { values.getJSONObject(it) }
    }
}
