/*
 * Reconciles source deletions with a remote service in three passes: read remote states, apply
 * remote deletions and restorations locally, then push pending local deletions. Each store access
 * runs under CloudSync.lock and stops if the session no longer matches, so a session change
 * mid-sync halts writes. Returns whether anything changed and calls CloudSync.onChanged if so.
 */
package fr.obsaren.tv

import org.json.JSONException
import org.json.JSONObject

object SourceDeletionSync {
    @Throws(JSONException::class)
    fun reconcile(store: Store, session: JSONObject, request: (String, JSONObject) -> Pair<Int, JSONObject>): Boolean {
        val status = request("/v1/sources/status", JSONObject())
        // A 404 ends reconciliation with no change.
        if (status.first == 404) return false
        val body = status.second
        check(status.first == 200 && body.optBoolean("sourceDeletionSupported"))
        val remote = Store.array(body.getJSONArray("sources")).associateBy {
            val key = it.getString("key")
            // Every remote entry needs a 64-character lowercase hex key, a positive revision and a
            // boolean deleted flag, or check throws and nothing is applied.
            check(Regex("[a-f0-9]{64}").matches(key) && it.getLong("revision") > 0 && it.get("deleted") is Boolean)
            key
        }
        var changed = false
        synchronized(CloudSync.lock) {
            if (!store.cloudSessionMatches(session)) return false
            for ((key, item) in remote) {
                val state = store.sourceState()
                val current = state.optJSONObject(key)
                if (item.getBoolean("deleted")) {
                    // A local restore awaiting exactly this revision is marked deleted in place
                    // rather than recorded as a new deletion.
                    if (current?.optBoolean("restore") == true && current.optLong("restoreRevision", -1L) == item.getLong("revision")) {
                        current.put("revision", item.getLong("revision")).put("deleted", true)
                        store.saveSourceState(state)
                    } else changed = store.recordSourceDeletion(key, item.getLong("revision")) || changed
                } else if (current?.optBoolean("deleted") == true && item.getLong("revision") > current.optLong("revision")) {
                    // A remote live entry whose revision is newer than a local deletion restores
                    // the source.
                    store.acceptSourceRestoration(key)
                    current.remove("deleted")
                    store.saveSourceState(state)
                    changed = true
                }
            }
        }
        val pending = synchronized(CloudSync.lock) {
            if (!store.cloudSessionMatches(session)) return false
            val state = store.sourceState()
            store.pendingSourceDeletions().filterNot { state.optJSONObject(it)?.optBoolean("deleted") == true }
        }
        for (key in pending) {
            if (!store.cloudSessionMatches(session)) return changed
            // Keys unknown remotely are sent with an expected revision of 0.
            val revision = remote[key]?.getLong("revision") ?: 0L
            val save = request("/v1/setup/sources/save", JSONObject().put("key", key).put("value", JSONObject.NULL).put("expectedRevision", revision))
            changed = synchronized(CloudSync.lock) {
                if (!store.cloudSessionMatches(session)) return changed
                // A 200 records the deletion at the server's returned revision; a 409 leaves the
                // state untouched; any other status throws.
                when (save.first) {
                    200 -> store.recordSourceDeletion(key, save.second.getLong("revision")) || changed
                    409 -> changed
                    else -> error("Check failed.")
                }
            }
        }
        if (changed) CloudSync.onChanged?.invoke()
        return changed
    }
}
