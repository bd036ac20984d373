/*
 * Persists settings and offline work in two SharedPreferences files. p holds the url, token,
 * cached roster, last offline user and PIN counters, while q stores each queue as one JSON-array
 * string under its name. Each enqueue stamps an item with a random client_id and an ISO time, then
 * appends it by read-modify-write under the object lock. peek reads a queue, and a later drop
 * removes only the listed ids, so items added in between survive.
 */
package com.garmelio.work

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

/** Durable config and the offline queues of sessions and scans, kept in SharedPreferences. */
class WorkStore(ctx: Context) {
    private val p = ctx.getSharedPreferences("workapp", Context.MODE_PRIVATE)
    private val q = ctx.getSharedPreferences("workapp_queue", Context.MODE_PRIVATE)

    var url: String get() = p.getString("url", "") ?: ""; set(v) = p.edit().putString("url", v).apply()
    var token: String get() = p.getString("token", "") ?: ""; set(v) = p.edit().putString("token", v).apply()
    /**
     * True only when both url and token are non-empty. Both read as "" until they are set.
     */
    val configured: Boolean get() = url.isNotEmpty() && token.isNotEmpty()

    // Cached roster JSON.
    var people: String get() = p.getString("people_json", "") ?: ""
    set(v) = p.edit().putString("people_json", v).apply()

    // Who last signed in offline.
    var offlineUserId: Int get() = p.getInt("offline_uid", 0); set(v) = p.edit().putInt("offline_uid", v).apply()
    var offlineUserName: String get() = p.getString("offline_uname", "") ?: ""
    set(v) = p.edit().putString("offline_uname", v).apply()

    // Local PIN failure count and lockout deadline.
    var pinFailures: Int get() = p.getInt("pin_fail", 0); set(v) = p.edit().putInt("pin_fail", v).apply()
    var pinLockedUntil: Long get() = p.getLong("pin_lock", 0L); set(v) = p.edit().putLong("pin_lock", v).apply()

    /**
     * pin and locked are written only when given, so queued items without them simply lack those
     * keys.
     */
    @Synchronized fun enqueueSession(kind: String, userId: Int, pin: String? = null, locked: Boolean = false) {
        val o = JSONObject().put("client_id", uuid()).put("kind", kind).put("user_id", userId).put("at", now())
        if (pin != null) o.put("pin", pin)
        if (locked) o.put("locked", true)
        push("sessions", o)
    }

    @Synchronized fun enqueueScan(payload: String, userId: Int) {
        val o = JSONObject().put("client_id", uuid()).put("payload", payload).put("user_id", userId).put("at", now())
        push("scans", o)
    }

    /**
     * Each call parses fresh JSONObjects from the stored string, so changing them leaves the queue
     * untouched.
     */
    @Synchronized fun peek(name: String): List<JSONObject> {
        val a = arr(name); return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** Remove queued items whose client_id is in [ids]. */
    @Synchronized fun drop(name: String, ids: Set<String>) {
        val a = arr(name)
        val keep = JSONArray()
        // An item without client_id reads as "" and is kept unless ids contains "".
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optString("client_id") !in ids) keep.put(it) }
        q.edit().putString(name, keep.toString()).apply()
    }

    fun queued(name: String): Int = arr(name).length()

    private fun push(name: String, o: JSONObject) {
        val a = arr(name); a.put(o); q.edit().putString(name, a.toString()).apply()
    }
    /**
     * A missing key parses as [], and unparsable text becomes an empty queue, which the next push
     * then overwrites on disk.
     */
    private fun arr(name: String): JSONArray = try { JSONArray(q.getString(name, "[]")) } catch (_: Exception) { JSONArray() }
    private fun uuid() = UUID.randomUUID().toString()
    private fun now() = Instant.now().toString()   // ISO-8601 UTC timestamp
}
