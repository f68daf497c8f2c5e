/*
 * Keeps local provider sources, profiles, shortcut configs, favorites, watched episodes and
 * playback progress in step with an account service through authenticated JSON POST calls. start
 * schedules sync on one background thread, and each pass goes through these stages: record the
 * local snapshot in a per-account journal, reconcile sources, pull remote changes page by page and
 * apply them, push up to four pending mutations, then write a status string to preferences.
 * Network calls run outside the shared lock, and every time the code re-enters the lock it
 * rechecks that the stored session still matches. If it no longer matches, the pass stops.
 */
package fr.obsaren.tv

import android.content.Context
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object CloudSync {
    const val BASE = "https://account.service.example"
    /**
     * Set once by start and never cleared, so only one repeating task is ever scheduled for the
     * process.
     */
    @Volatile private var started = false
    /**
     * Invoked on the executor thread while lock is held, and only at the end of a pass that
     * reported a local change.
     */
    @Volatile var onChanged: (() -> Unit)? = null
    /**
     * Held around each read-modify-write of preferences, the journal and the provider list, so
     * that those changes never interleave with other holders of this lock.
     */
    internal val lock = Any()
    /**
     * A single thread means sync passes never overlap, and scheduleWithFixedDelay waits 5 seconds
     * after one pass ends before starting the next.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Connect attempts give up after 8 seconds and whole calls after 15, which bounds how long a
     * pass can block between lock sections.
     */
    private val client = Transport.strict(OkHttpClient.Builder())
        .connectTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    @Synchronized fun start(context: Context) {
        if (started) return
        started = true
        // Keeps only the application context, because the task lives for the whole process.
        val app = context.applicationContext
        // runCatching matters here, because a scheduled task that throws has its later runs
        // suppressed by the executor. The first pass runs immediately.
        executor.scheduleWithFixedDelay({ runCatching { sync(app) } }, 0, 5, TimeUnit.SECONDS)
    }
    /**
     * SHA-256 over the string's bytes, joined into one string; the results serve as stable keys
     * for sources, profiles and items.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "".format(it) }
    internal fun source(provider: Provider) = hash(if (provider.isM3u)
        provider.server
    else "${provider.server.trimEnd(*charArrayOf()).lowercase(Locale.ROOT)}\n${provider.username}")
    internal fun validSharedServer(server: String) = runCatching {
        val uri = URI(server)
        uri.scheme in setOf("http", "https") && uri.host != null && uri.userInfo == null &&
            uri.query == null && uri.fragment == null && uri.path.isNullOrEmpty()
    }.getOrDefault(false)
    /**
     * Returns the HTTP status paired with the parsed body, treating a missing or blank body as an
     * empty object. A non-JSON body or a network error throws to the caller, and use closes the
     * response in every case.
     */
    private fun post(path: String, token: String, body: JSONObject): Pair<Int, JSONObject> {
        val response = client.newCall(Request.Builder().url("$BASE$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute()
        response.use {
            return it.code to JSONObject(it.body?.string().orEmpty().ifBlank { "{}" })
        }
    }

    /**
     * Builds the value object uploaded for a source, including credentials, and reused when a save
     * succeeds to mirror what the server now holds.
     */
    private fun sourceValue(provider: Provider) = JSONObject()
        .put("name", provider.name)
        .put("server", if (provider.isM3u) provider.server else provider.server.trimEnd(*charArrayOf()))
        .put("username", provider.username)
        .put("password", provider.password)
        .apply { if (provider.isM3u) put("type", "") }
    /**
     * Fingerprint of the user-editable fields, compared against the stored state entry to detect
     * local edits since the last confirmed revision.
     */
    private fun sourceFingerprint(store: Store, provider: Provider) = store.sourceFingerprint(
        "${provider.name}\n${provider.server.trimEnd(*charArrayOf())}\n${provider.username}\n${provider.password}")
    /**
     * Reconciles deletions, claims ownership of new local sources, uploads owned sources that are
     * new or edited, then adopts the server list into local providers. Returns whether local
     * providers changed, or false as soon as the session stops matching. Any check or save failure
     * throws to sync.
     */
    private fun syncSources(store: Store, session: JSONObject): Boolean {
        val accountId = session.getString("accountId")
        val token = session.getString("token")
        // Deletion reconciliation runs first, with a post function bound to this session's token.
        var changedLocally = SourceDeletionSync.reconcile(store, session) { path, body -> post(path, token, body) }
        val stateKey = "cloudSourceState:$accountId"
        // Per-account state mapping each source key to the last known revision and fingerprint.
        val state = JSONObject(store.prefs.getString(stateKey, "{}") ?: "{}")
        val ownerKey = "cloudSourceOwners"
        // Owners are stored under one key shared by all accounts: the first account to see a
        // source claims it, and only the owner ever uploads that source.
        val owners = JSONObject(store.prefs.getString(ownerKey, "{}") ?: "{}")
        // Takes the provider list under the lock and persists first-seen ownership before any
        // network call; localProviders is the reference copy used later to detect concurrent
        // edits.
        val localProviders = synchronized(lock) {
            if (!store.cloudSessionMatches(session)) return false
            val visibleProviders = store.providers().filter { !store.sourceRemoved(source(it)) }
            visibleProviders.forEach { provider ->
                if (!owners.has(source(provider))) owners.put(source(provider), accountId)
            }
            // A failed commit throws, which ends source sync for this pass.
            check(store.prefs.edit().putString(ownerKey, owners.toString()).commit())
            visibleProviders
        }
        val (listStatus, listBody) = post("/v1/sources/list", token, JSONObject())
        if (!store.cloudSessionMatches(session)) return false
        check(listStatus == 200)
        // Server sources indexed by key; if keys repeat, the later entry wins.
        val remote = Store.array(listBody.getJSONArray("sources")).associateBy { it.getString("key") }.toMutableMap()
        localProviders.forEach { provider ->
            if (!store.cloudSessionMatches(session)) return false
            val key = source(provider)
            if (!owners.has(key)) owners.put(key, accountId)
            val stateEntry = state.optJSONObject(key)
            // Uploads only when the source is not removed, this account owns it, and it is either
            // absent on the server or has a state entry whose fingerprint differs. A source that
            // exists remotely but has no state entry is not uploaded; it is adopted from the
            // server below.
            if (!store.sourceRemoved(key) && owners.optString(key) == accountId &&
                (key !in remote || (stateEntry != null && stateEntry.optString("fingerprint") !=
                    sourceFingerprint(store, provider)))) {
                // expectedRevision is 0 for a source never confirmed. restore is sent only when
                // the state entry's restoreRevision equals its revision; the -1 default keeps a
                // missing restoreRevision from matching.
                val payload = JSONObject().put("key", key).put("value", sourceValue(provider))
                    .put("expectedRevision", stateEntry?.optLong("revision") ?: 0L)
                    .put("restore", stateEntry != null && stateEntry.optBoolean("restore") &&
                        stateEntry.optLong("restoreRevision", -1L) == stateEntry.optLong("revision"))
                val (status, body) = post("/v1/sources/save", token, payload)
                if (!store.cloudSessionMatches(session)) return false
                // 200 stores the new revision together with the local value, and 409 takes the
                // server's current copy so the adopt step applies it. Any other status, or a 409
                // without current, throws and abandons the rest of source sync.
                when (status) {
                    200 -> remote[key] = JSONObject().put("key", key).put("revision", body.getLong("revision"))
                        .put("value", sourceValue(provider))
                    409 -> remote[key] = body.optJSONObject("current")
                        ?: throw IllegalStateException("Partage fournisseur indisponible")
                    else -> throw IllegalStateException("Partage fournisseur indisponible")
                }
            }
        }
        // Adopts every server source locally, under the lock, after the uploads.
        synchronized(lock) {
            if (!store.cloudSessionMatches(session)) return false
            remote.forEach { (key, item) ->
                if (store.sourceRemoved(key)) return@forEach
                val value = item.getJSONObject("value")
                val existing = store.providers().find { source(it) == key }
                // Reuses the local id when the source already exists, so data keyed by provider id
                // stays attached; a missing type defaults to "xtream".
                val updated = Provider(existing?.id ?: UUID.randomUUID().toString(),
                    value.getString("name"), value.getString("server"), value.getString("username"),
                    value.getString("password"), value.optString("type", "xtream"))
                // An M3U entry is valid only if mediaUrl accepts its server without throwing and
                // both credentials are empty. Any other entry must be of type "xtream" with a
                // bare-origin server.
                val valid = if (updated.isM3u) runCatching {
                    M3uPlaylist.mediaUrl(updated.server)
                    updated.username.isEmpty() && updated.password.isEmpty()
                }.getOrDefault(false)
                else updated.type == "xtream" && validSharedServer(updated.server)
                // One invalid server entry throws, so nothing is committed to state; providers
                // saved for earlier entries in this loop stay saved.
                check(valid)
                // Rejects entries whose content hashes to a different key than the one they are
                // listed under, and entries without a positive revision.
                check(source(updated) == key && item.getLong("revision") > 0)
                val original = localProviders.find { source(it) == key }
                // Overwrites only when the local provider is unchanged since the start snapshot
                // and differs from the server copy. A new source is added only while fewer than 10
                // providers exist. If the user edits a provider during the network calls, existing
                // no longer equals original and the local edit is kept.
                if (existing == original && existing != updated && (existing != null || store.providers().size < 10)) {
                    store.saveProvider(updated)
                    changedLocally = true
                }
                // Records the adopted revision and fingerprint, so the next pass uploads only
                // edits made after this point.
                state.put(key, JSONObject().put("revision", item.getLong("revision"))
                    .put("fingerprint", sourceFingerprint(store, updated)))
                owners.put(key, accountId)
            }
            // State, owners and status are written in one commit; the status text prefers a
            // pending-deletion notice over the empty-list and shared messages.
            check(store.prefs.edit().putString(stateKey, state.toString())
                .putString(ownerKey, owners.toString())
                .putString("cloudSourceStatus", when {
                    store.pendingSourceDeletions().isNotEmpty() -> "Suppression fournisseur en attente du service de compte"
                    remote.isEmpty() -> "Aucun fournisseur partagé pour ce compte"
                    else -> "Fournisseurs partagés avec votre compte"
                }).commit())
            return changedLocally
        }
    }
    /**
     * Maps local profile ids to the collaborative ids used in synced records.
     */
    private fun profileMap(store: Store) = JSONObject(store.prefs.getString("cloudProfileMap", "{}") ?: "{}")

    /**
     * Builds the mirror of every syncable local item, keyed "collection|key". Item keys hash the
     * collaborative profile id, the source key and the title (plus episode for watched), so the
     * same item gets the same key on every device. New profile mappings are persisted as a side
     * effect.
     */
    internal fun snapshot(store: Store): JSONObject {
        val snapshot = JSONObject()
        val profileIds = profileMap(store)
        fun add(collection: String, key: String, value: JSONObject) {
            snapshot.put("$collection|$key", JSONObject().put("collection", collection)
                .put("key", key).put("value", value))
        }
        fun field(provider: Provider, profile: Profile, name: String) = "data:${provider.id}:${profile.id}:$name"
        for (profile in store.profiles()) {
            // A profile seen for the first time gets an id hashed from its trimmed, lowercased
            // name. Devices with profiles named " Kids" and "kids" therefore share one
            // collaborative profile.
            if (!profileIds.has(profile.id)) profileIds.put(profile.id,
                hash("profile\n${profile.name.trim().lowercase(Locale.ROOT)}"))
            val collaborativeProfileId = profileIds.getString(profile.id)
            add("profiles", collaborativeProfileId, JSONObject().put("name", profile.name))
            for (provider in store.providers()) {
                val sourceKey = source(provider)
                for (route in CategoryShortcutConfig.routes) {
                    // Routes with no stored config produce no record.
                    val localConfig = store.shortcutConfig(route, provider.id, profile.id) ?: continue
                    val titleId = "category-shortcuts:$route"
                    // Copies the local config and adds the identity fields the server needs.
                    val value = JSONObject(localConfig.toString()).put("route", route)
                        .put("profileId", collaborativeProfileId).put("sourceKey", sourceKey).put("titleId", titleId)
                    add("shortcuts", hash("$collaborativeProfileId\n$sourceKey\n$titleId"), value)
                }
                val favoriteDates = store.favoriteAddedAt(provider.id, profile.id)
                listOf("favorites", "liveFavorites").forEach { name ->
                    val ids = store.prefs.getStringSet(field(provider, profile, name), emptySet()) ?: emptySet()
                    ids.forEach { titleId ->
                        val value = JSONObject().put("profileId", collaborativeProfileId)
                            .put("sourceKey", sourceKey).put("titleId", titleId)
                        // Only regular favorites carry a date, and only if it is positive.
                        if (name == "favorites") favoriteDates[titleId]?.takeIf { it > 0 }?.let { value.put("addedAt", it) }
                        // Live and regular favorites share the "favorites" collection; apply sends
                        // them back to the right set by the "live:" title prefix.
                        add("favorites", hash("$collaborativeProfileId\n$sourceKey\n$titleId"), value)
                    }
                }
                val watchedPrefix = field(provider, profile, "watched:")
                // Watched sets are stored under one preference per title, so the title id is
                // recovered by stripping the prefix from each matching key.
                store.prefs.all.keys.filter { it.startsWith(watchedPrefix) }.forEach { watchedKey ->
                    val titleId = watchedKey.removePrefix(watchedPrefix)
                    (store.prefs.getStringSet(watchedKey, emptySet()) ?: emptySet()).forEach { episodeId ->
                        val value = JSONObject().put("profileId", collaborativeProfileId).put("sourceKey", sourceKey)
                            .put("titleId", titleId).put("episodeId", episodeId)
                        add("watched", hash("$collaborativeProfileId\n$sourceKey\n$titleId\n$episodeId"), value)
                    }
                }
                val cachedReplays = Store.array(JSONArray(store.prefs.getString(
                    field(provider, profile, "replayTitles"), "[]") ?: "[]")).associateBy { it.optString("") }
                val records = JSONObject(store.prefs.getString(field(provider, profile, "progress"), "{}") ?: "{}")
                records.syncKeys().forEach { titleId ->
                    val record = records.getJSONObject(titleId)
                    // Skips records with no positive duration or with a position past the end.
                    if (record.optLong("duration") <= 0 || record.optLong("position") > record.optLong("duration")) return@forEach
                    val replayTitle = cachedReplays[titleId]?.let { Title.fromCache(it) }
                        ?.takeIf { it.kind == "replay" }
                    // Only film, series and cached replay titles are shared; other progress stays
                    // local.
                    if (titleId.startsWith("film:") || titleId.startsWith("serie:") || replayTitle != null) {
                        val value = JSONObject().put("profileId", collaborativeProfileId).put("sourceKey", sourceKey)
                            .put("titleId", titleId).put("episodeId", record.optString("episode"))
                            .put("positionMs", record.optLong("position")).put("durationMs", record.optLong("duration"))
                            .put("name", record.optString("name").take(300))
                            .put("extension", safeExtension(record.optString("extension", "")))
                        // Replay durations come from the schedule, not the player. For example, 90
                        // replay minutes gives 5,400,000 ms, and a stored position of 6,000,000 is
                        // clamped to that value.
                        replayTitle?.let {
                            value.put("durationMs", it.replayMinutes * 60000L)
                                .put("positionMs", minOf(record.optLong("position"), it.replayMinutes * 60000L))
                        }
                        replayTitle?.let { value.put("replay", ReplaySchedule.shared(it)) }
                        add("progress", hash("$collaborativeProfileId\n$sourceKey\n$titleId"), value)
                    }
                }
            }
        }
        val accountId = store.cloudSession()?.optString("accountId").orEmpty()
        val journal = JSONObject(store.prefs.getString("cloudJournal:$accountId", "{}") ?: "{}")
        // Baseline entries for removed sources are carried into the snapshot while their profile
        // still exists, so that removing a source does not read as deleting all of its items.
        journal.optJSONObject("baseline")?.let { baseline ->
            baseline.syncKeys().forEach { identity ->
                val baselineRecord = baseline.getJSONObject(identity)
                val baselineValue = baselineRecord.optJSONObject("value") ?: return@forEach
                if (!store.sourceRemoved(baselineValue.optString("sourceKey"))) return@forEach
                if (store.profiles().none {
                    profileIds.optString(it.id) == baselineValue.optString("profileId")
                }) return@forEach
                snapshot.put(identity, baselineRecord)
            }
        }
        // The commit result is not checked here, unlike the journal saves.
        store.prefs.edit().putString("cloudProfileMap", profileIds.toString()).commit()
        return snapshot
    }

    /**
     * Writes the journal's confirmed records into local preferences: profiles first, then
     * shortcuts, favorites, watched and progress. It then re-snapshots, stores the result as the
     * journal baseline, and returns whether the mirror or the resume list changed.
     */
    internal fun apply(store: Store, journal: SyncJournal): Boolean {
        val beforeMirror = snapshot(store).toString()
        val beforeResume = store.progress().map { it.titleId }
        val profileIds = profileMap(store)
        val profiles = store.profiles().toMutableList()
        // Records with a pending local mutation are skipped, so unsent local edits are not
        // overwritten by older server copies.
        val orderedRecords = journal.records.syncKeys().filterNot(journal.pending::has)
            .map { journal.records.getJSONObject(it) }
        // Profiles are applied and committed first, so that later records can resolve profiles
        // created here.
        orderedRecords.filter { it.getString("collection") == "profiles" }.forEach { item ->
            val profileId = item.getString("key")
            val index = profiles.indexOfFirst { profileIds.optString(it.id) == profileId }
            if (item.optBoolean("deleted")) {
                // The last remaining profile is never deleted.
                if (index >= 0 && profiles.size > 1) profiles.removeAt(index)
            } else {
                val name = item.getJSONObject("value").getString("name")
                if (index >= 0) profiles[index] = profiles[index].copy(name = name)
                else if (profiles.size < 6) profiles.add(Profile(profileId, name)).also { profileIds.put(profileId, profileId) }
            }
        }
        store.prefs.edit().putString("cloudProfileMap", profileIds.toString())
            .putString("profiles", JSONArray(profiles.map { JSONObject().put("", it.id).put("name", it.name) }).toString())
            .apply { if (profiles.none { it.id == store.profile().id }) putString("profile", profiles.first().id) }.commit()

        val edits = mutableMapOf<String, MutableSet<String>>()
        val progressEdits = mutableMapOf<String, JSONObject>()
        val favoriteDateEdits = mutableMapOf<String, JSONObject>()
        orderedRecords.filter { it.getString("collection") != "profiles" }.forEach { item ->
            val value = item.optJSONObject("value") ?: item.optJSONObject("target") ?: return@forEach
            // Records naming an unknown source or profile are skipped here but stay in the journal
            // for later passes.
            val provider = store.providers().find { source(it) == value.optString("sourceKey") } ?: return@forEach
            val profile = profiles.find { profileIds.optString(it.id) == value.optString("profileId") } ?: return@forEach
            val titleId = value.getString("titleId")
            if (item.getString("collection") == "shortcuts") {
                // A deleted shortcut record resets the route to the automatic config, and failures
                // from putShortcutConfig are ignored.
                val shortcutConfig = if (item.optBoolean("deleted")) CategoryShortcutConfig.automatic()
                else JSONObject().put("mode", value.opt("mode")).put("items", value.opt("items"))
                runCatching {
                    store.putShortcutConfig(value.getString("route"), shortcutConfig, provider.id, profile.id)
                }
                return@forEach
            }
            if (item.getString("collection") == "favorites") {
                val localKey = "data:${provider.id}:${profile.id}:${if (titleId.startsWith("live:"))
                    "liveFavorites" else "favorites"}"
                // Changes build up per preference key, so several records for one set are merged
                // before a single write at the end.
                val values = edits.getOrPut(localKey) {
                    (store.prefs.getStringSet(localKey, emptySet()) ?: emptySet()).toMutableSet()
                }
                if (item.optBoolean("deleted")) values.remove(titleId) else values.add(titleId)
                if (!titleId.startsWith("live:")) {
                    val addedAtKey = "data:${provider.id}:${profile.id}:favoriteAddedAt"
                    val addedAt = favoriteDateEdits.getOrPut(addedAtKey) {
                        JSONObject(store.prefs.getString(addedAtKey, "{}") ?: "{}")
                    }
                    if (item.optBoolean("deleted")) addedAt.remove(titleId)
                    else if (value.optLong("addedAt") > 0) addedAt.put(titleId, value.getLong("addedAt"))
                }
                return@forEach
            }
            if (item.getString("collection") == "watched") {
                val localKey = "data:${provider.id}:${profile.id}:watched:$titleId"
                val values = edits.getOrPut(localKey) {
                    (store.prefs.getStringSet(localKey, emptySet()) ?: emptySet()).toMutableSet()
                }
                if (item.optBoolean("deleted")) values.remove(value.getString("episodeId"))
                else values.add(value.getString("episodeId"))
                return@forEach
            }
            if (item.getString("collection") != "progress") return@forEach
            val localKey = "data:${provider.id}:${profile.id}:progress"
            val values = progressEdits.getOrPut(localKey) { JSONObject(store.prefs.getString(localKey, "{}") ?: "{}") }
            if (item.optBoolean("deleted")) {
                // The removal is recorded with its revision through Store straight away, while the
                // record leaves the batched progress map.
                store.markProgressRemoved(titleId, provider.id, profile.id, item.optLong("revision"))
                values.remove(titleId)
            } else {
                // A shared replay policy also refreshes the cached replay title: the old entry is
                // replaced, previous artwork is kept, and the list is capped at the last 50.
                value.optJSONObject("replay")?.let { replayPolicy ->
                    ReplaySchedule.restore(titleId, value.optString("name"), replayPolicy)?.let { replayTitle ->
                        val replayKey = "data:${provider.id}:${profile.id}:replayTitles"
                        val replays = Store.array(JSONArray(store.prefs.getString(replayKey, "[]") ?: "[]"))
                        val previous = replays.find { it.optString("") == titleId }?.let { Title.fromCache(it) }
                        store.prefs.edit().putString(replayKey, JSONArray((replays.filter {
                            it.optString("") != titleId
                        } + ReplaySchedule.preserveArtwork(replayTitle, previous).json()).takeLast(50)).toString()).commit()
                    }
                }
                values.put(titleId, JSONObject()
                    .put("", titleId).put("episode", value.optString("episodeId"))
                    .put("position", value.getLong("positionMs")).put("duration", value.getLong("durationMs"))
                    .put("name", value.optString("name")).put("extension", safeExtension(value.optString("extension", "")))
                    .put("revision", item.optLong("revision")))
            }
        }
        // All batched set and map edits land in one commit.
        val editor = store.prefs.edit()
        edits.forEach { (key, value) -> editor.putStringSet(key, value) }
        progressEdits.forEach { (key, value) -> editor.putString(key, value.toString()) }
        favoriteDateEdits.forEach { (key, value) -> editor.putString(key, value.toString()) }
        editor.commit()
        val afterMirror = snapshot(store)
        // The post-apply snapshot becomes the baseline against which later local changes are
        // measured.
        journal.baseline(afterMirror)
        // Reordering the resume list also counts as a change, even if the mirror is the same.
        return beforeMirror != afterMirror.toString() || beforeResume != store.progress().map { it.titleId }
    }

    /**
     * One full pass. Each lock section re-reads the journal from preferences and saves it before
     * releasing, and any exception falls through to a status message that keeps local changes.
     */
    private fun sync(context: Context) {
        val store = Store(context)
        val session = store.cloudSession() ?: return
        val accountId = session.getString("accountId")
        val token = session.getString("token")
        try {
            val journalKey = "cloudJournal:$accountId"
            // Set when the account only has the free single-device backup.
            var backupMode = false
            // True once the stored session differs from the one this pass started with, for
            // example after the account changes.
            fun aborted() = !syncCurrent(store, session)
            synchronized(lock) {
                if (aborted()) return
                val journal = syncRead(store, journalKey)
                // The journal receives the current snapshot before any server data, so local edits
                // made since the last pass are registered first.
                journal.observe(snapshot(store))
                syncSave(store, journalKey, journal)
            }
            // A source sync failure does not stop the pass; it records a status and counts as no
            // change.
            var changed = runCatching { syncSources(store, session) }.getOrElse {
                synchronized(lock) {
                    if (aborted()) return
                    store.prefs.edit().putString("cloudSourceStatus",
                        "Partage fournisseur indisponible · configuration locale conservée").apply()
                }
                false
            }
            // Pages are pulled until the server reports no more, and each request uses the cursor
            // from the saved journal.
            var hasMore = true
            while (hasMore) {
                val cursor = synchronized(lock) {
                    if (aborted()) return
                    syncRead(store, journalKey).cursor
                }
                val (status, body) = post("/v1/pull", token, JSONObject().put("cursor", cursor))
                synchronized(lock) {
                    if (aborted()) return
                    store.recordCloudAuthentication(session, status)
                    // An expired session and a backup held by another device both end the pass
                    // without raising an exception.
                    if (status == 401) {
                        store.prefs.edit().putString("cloudStatus",
                            "Connexion expirée · associez à nouveau cette TV").apply()
                        return
                    }
                    if (status == 402 && body.optString("code") == "backup_device_required") {
                        store.prefs.edit().putString("cloudStatus",
                            "Un autre appareil utilise la sauvegarde gratuite · transférez-la dans Compte Obsaren > Sauvegarde, ou choisissez Essentiel pour plusieurs appareils").apply()
                        return
                    }
                    check(status == 200)
                    // Taken from the last page received and used only for the final status text.
                    backupMode = body.optString("accessMode") == "backup"
                    val journal = syncRead(store, journalKey)
                    journal.observe(snapshot(store))
                    Store.array(body.getJSONArray("changes")).forEach { item ->
                        if (item.optBoolean("deleted")) {
                            val previous = journal.records.optJSONObject(journal.identity(item))
                            val confirmed = previous?.optJSONObject("value") ?: previous?.optJSONObject("target")
                                ?: journal.pending.optJSONObject(journal.identity(item))?.optJSONObject("value")
                            if (confirmed != null) item.put("target", confirmed)
                        }
                        journal.receive(item)
                    }
                    // The cursor advances in the same save as the applied changes, so a crash
                    // cannot skip a page.
                    journal.cursor = body.getLong("cursor")
                    changed = apply(store, journal) || changed
                    syncSave(store, journalKey, journal)
                }
                hasMore = body.optBoolean("hasMore")
            }
            // Cleared when the server rejects a shortcut mutation it cannot accept yet.
            var accepted = true
            // At most four mutations are pushed per pass, one request at a time, and each is read
            // fresh under the lock.
            repeat(4) {
                var entry: Pair<String, JSONObject>? = null
                synchronized(lock) {
                    if (aborted()) return
                    val journal = syncRead(store, journalKey)
                    journal.observe(snapshot(store))
                    syncSave(store, journalKey, journal)
                    val current = journal.nextIdentity(accepted)
                    if (current != null) {
                        // A deep copy, so later journal edits cannot alter the request in flight.
                        entry = current to JSONObject(journal.pending.getJSONObject(current).toString())
                    }
                }
                // With nothing pending, this skips only the current iteration; the remaining
                // iterations check again.
                val (identity, item) = entry ?: return@repeat
                val mutationRequest = JSONObject(item.toString())
                // bootstrap and target are removed from the request before it is sent.
                mutationRequest.remove("bootstrap")
                mutationRequest.remove("target")
                val (status, body) = post("/v1/mutate", token, mutationRequest)
                synchronized(lock) {
                    if (aborted()) return
                    store.recordCloudAuthentication(session, status)
                    if (status == 401) {
                        store.prefs.edit().putString("cloudStatus",
                            "Connexion expirée · associez à nouveau cette TV").apply()
                        return
                    }
                    val journal = syncRead(store, journalKey)
                    journal.observe(snapshot(store))
                    when (status) {
                        200 -> {
                            journal.acknowledge(identity, item, body.getLong("revision"))
                            // An acknowledged progress deletion also stores the server revision
                            // under the title's removal key for its provider and profile.
                            if (item.optString("collection") == "progress" && item.optBoolean("deleted")) {
                                val removedValue = item.optJSONObject("value")
                                val removedProvider = store.providers().find { source(it) == removedValue?.optString("sourceKey") }
                                val removedProfile = store.profiles().find {
                                    profileMap(store).optString(it.id) == removedValue?.optString("profileId")
                                }
                                if (removedProvider != null && removedProfile != null && removedValue != null) {
                                    store.prefs.edit().putLong("data:${removedProvider.id}:${removedProfile.id}:progressRemoval:${removedValue.getString("titleId")}:revision",
                                        body.getLong("revision")).commit()
                                }
                            }
                        }
                        409 -> journal.conflict(identity, item, body.optJSONObject("current"))
                        // A 400 is tolerated only when a shortcut mutation comes back "Invalid
                        // mutation". Clearing accepted changes what nextIdentity is asked for, and
                        // every other 400 saves the journal and throws.
                        400 -> {
                            if (item.optString("collection") != "shortcuts" ||
                                body.optString("error") != "Invalid mutation") {
                                syncSave(store, journalKey, journal)
                                throw IllegalStateException("Synchronisation indisponible")
                            }
                            accepted = false
                        }
                        else -> {
                            syncSave(store, journalKey, journal)
                            throw IllegalStateException("Synchronisation indisponible")
                        }
                    }
                    syncSave(store, journalKey, journal)
                }
            }
            synchronized(lock) {
                if (aborted()) return@synchronized
                val pending = syncRead(store, journalKey).pending.length()
                store.prefs.edit()
                    .putString("cloudStatus", when {
                        // Backup mode takes precedence, then rejected shortcuts, then the pending
                        // count. For example, 3 pending mutations in normal mode gives
                        // "Synchronisation en cours · 3 modifications".
                        backupMode -> if (pending == 0) "Sauvegarde gratuite à jour · cette TV"
                        else "Sauvegarde en cours · $pending modifications"
                        !accepted -> "Cartes en attente d’activation · bibliothèque synchronisée"
                        pending == 0 -> "Synchronisation à jour"
                        else -> "Synchronisation en cours · $pending modifications"
                    })
                    .putLong("cloudLastSync", System.currentTimeMillis())
                    .apply()
                if (changed) onChanged?.invoke()
            }
        } catch (e: Exception) {
            synchronized(lock) {
                // After a failure, the status is written only if the session is still current, so
                // a newer session's status is not overwritten.
                if (syncCurrent(store, session)) {
                    store.prefs.edit().putString("cloudStatus", "Connexion indisponible · modifications conservées sur cette TV").apply()
                }
            }
        }
    }
    private fun syncCurrent(store: Store, session: JSONObject): Boolean = store.cloudSessionMatches(session)
    private fun syncRead(store: Store, key: String) = SyncJournal(
        JSONObject(store.prefs.getString(key, "{}") ?: "{}"))
    /**
     * A failed commit throws, which stops the pass before any further steps rely on the journal.
     */
    private fun syncSave(store: Store, key: String, journal: SyncJournal) = check(
        store.prefs.edit().putString(key, journal.data.toString()).commit())
}
