/*
 * Keeps a device's sync state in one JSONObject: server records and pending outgoing mutations,
 * both keyed by "collection|key", plus a cursor and a baseline snapshot. observe diffs a local
 * snapshot against the baseline and queues changed, new and removed entries. receive applies
 * server changes, and acknowledge or conflict settle a sent mutation by matching its mutationId.
 * nextIdentity chooses the next pending entry to send.
 */
package fr.obsaren.tv

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Collects the keys into a set, so two objects compare by key set whatever their key order.
 */
fun JSONObject.syncKeys(): Set<String> = keys().asSequence().toSet()

class SyncJournal(val data: JSONObject = JSONObject()) {
  // Reuses the stored object, or inserts a new one, so writes to records and pending persist
  // inside data.
  val records: JSONObject = data.optJSONObject("records") ?: JSONObject().also { data.put("records", it) }
  val pending: JSONObject = data.optJSONObject("pending") ?: JSONObject().also { data.put("pending", it) }
  var cursor: Long
    get() = data.optLong("cursor")
    set(value) { data.put("cursor", value) }

  // Throws JSONException if either field is missing; for example collection "progress" and key
  // "42" give "progress|42".
  fun identity(record: JSONObject) = "${record.getString("collection")}|${record.getString("key")}"

  private fun equal(a: Any?, b: Any?): Boolean = when {
    // Objects are equal when their key sets match and every value is recursively equal.
    a is JSONObject && b is JSONObject -> a.syncKeys() == b.syncKeys() && a.syncKeys().all { equal(a.opt(it), b.opt(it)) }
    a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { equal(a.opt(it), b.opt(it)) }
    // Numbers compare by value, so 1, 1L and 1.0 count as equal but 1.5 and 1.0 do not.
    a is Number && b is Number -> a.toLong() == b.toLong() && a.toDouble() == b.toDouble()
    else -> a == b
  }

  // With no baseline, every entry is queued as bootstrap; afterwards only a new shortcut absent
  // from both the baseline and records counts as bootstrap.
  fun observe(snapshot: JSONObject) {
    val base = data.optJSONObject("baseline")
    snapshot.syncKeys().forEach { id ->
      val record = snapshot.getJSONObject(id)
      if (base == null || !equal(record, base.opt(id)))
        enqueue(id, record, false, base == null || (record.optString("collection") == "shortcuts" && !base.has(id) && !records.has(id)))
    }
    // Baseline entries missing from the snapshot are queued as deletions carrying their last
    // baseline content.
    base?.syncKeys()?.filterNot(snapshot::has)?.forEach { enqueue(it, base.getJSONObject(it), true, false) }
    // The string round trip makes a deep copy, so later edits to the snapshot leave the baseline
    // unchanged.
    data.put("baseline", JSONObject(snapshot.toString()))
  }

  // Profiles sort first, shortcuts last, then by identity:
  // {"shortcuts|a","progress|b","profiles|c"} yields "profiles|c"; the result is null when nothing
  // is pending.
  internal fun nextIdentity(shortcutsSupported: Boolean = true) = pending.syncKeys()
    .filter { shortcutsSupported || !it.startsWith("shortcuts|") }
    .sortedWith(compareBy<String> { when { it.startsWith("profiles|") -> 0; it.startsWith("shortcuts|") -> 2; else -> 1 } }.thenBy { it }).firstOrNull()

  private fun enqueue(id: String, item: JSONObject, deleted: Boolean, bootstrap: Boolean) {
    // Every enqueue makes a new mutationId, and it replaces any earlier pending entry for that
    // identity.
    val entry = JSONObject(item.toString()).put("deleted", deleted).put("bootstrap", bootstrap).put("mutationId", UUID.randomUUID().toString())
    // Records the server revision this change is based on, or 0 when the record is unknown.
    pending.put(id, entry.put("expectedRevision", records.optJSONObject(id)?.optLong("revision") ?: 0L))
  }

  fun receive(change: JSONObject) {
    val id = identity(change)
    val known = records.optJSONObject(id)
    // A change older than the stored revision is ignored; an equal revision is applied again.
    if (known != null && known.optLong("revision") > change.getLong("revision")) return
    records.put(id, JSONObject(change.toString()))
    val localPending = pending.optJSONObject(id)
    // A server deletion of progress newer than the base revision of a pending local edit discards
    // that edit.
    if (change.optString("collection") == "progress" && change.optBoolean("deleted") &&
      localPending != null && !localPending.optBoolean("deleted") && change.optLong("revision") > localPending.optLong("expectedRevision")
    ) pending.remove(id)
    // A bootstrap entry gives way to any server version of the record.
    if (pending.optJSONObject(id)?.optBoolean("bootstrap") == true) pending.remove(id)
  }

  fun acknowledge(id: String, sent: JSONObject, revision: Long) {
    // A newer stored revision is kept. The pending entry is removed only when its mutationId
    // matches, so an edit queued after sending stays.
    if ((records.optJSONObject(id)?.optLong("revision") ?: 0L) <= revision) records.put(id, JSONObject(sent.toString()).put("revision", revision))
    if (pending.optJSONObject(id)?.optString("mutationId") == sent.getString("mutationId")) pending.remove(id)
  }

  fun conflict(id: String, sent: JSONObject, current: JSONObject?) {
    current?.let(::receive)
    // receive may already have removed a bootstrap entry, which ends here.
    val local = pending.optJSONObject(id) ?: return
    if (local.getString("mutationId") != sent.getString("mutationId")) return
    // Rebasing on the current revision with a new mutationId makes the retry distinct from the
    // rejected send.
    local.put("expectedRevision", current?.optLong("revision") ?: 0L).put("mutationId", UUID.randomUUID().toString())
  }

  // Replaces the baseline without queueing anything.
  fun baseline(snapshot: JSONObject) { data.put("baseline", JSONObject(snapshot.toString())) }
}
