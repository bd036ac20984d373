/*
 * Wraps an OkHttp client for the device endpoints. Every call goes through get or post, which add
 * the path to the base url, attach the X-Device-Token header and parse the reply as a JSONObject.
 * A non-2xx status throws IOException, and a missing body counts as an empty object. The two send
 * calls wrap their items in a named array and return the client_ids listed under results, which is
 * the set WorkStore.drop takes.
 */
package com.garmelio.work

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Thin HTTP client for the terminal device API. Every call carries
 *  the device token header and targets the configured base URL. */
class WorkApi(private val url: String, private val token: String) {
    /**
     * Connect is capped at 6 s and read inactivity at 10 s, so a stalled network ends in an
     * IOException rather than blocking the caller indefinitely.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    fun me(): JSONObject = get("/api/device/me")

    /** Roster as a JSON-array string. */
    fun people(): String = get("/api/device/people").optJSONArray("people")?.toString() ?: "[]"

    /** Returns the set of client_ids listed in the response's results. */
    fun sendSessions(items: List<JSONObject>): Set<String> =
        settled(post("/api/device/sessions", JSONObject().put("sessions", JSONArray(items))))

    fun sendScans(items: List<JSONObject>): Set<String> =
        settled(post("/api/device/scans", JSONObject().put("scans", JSONArray(items))))

    /**
     * A missing results key gives an empty set. An entry without client_id adds "", and a
     * non-object entry throws JSONException. Example: [{client_id:"a"},{client_id:"b"}] gives
     * {"a","b"}.
     */
    private fun settled(o: JSONObject): Set<String> {
        val arr = o.optJSONArray("results") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it).optString("client_id") }.toSet()
    }

    private fun get(path: String): JSONObject {
        val req = Request.Builder().url(url + path).header("X-Device-Token", token).get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            return JSONObject(r.body?.string() ?: "{}")
        }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url + path)
            .header("X-Device-Token", token)
            .post(body.toString().toRequestBody(json)).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            return JSONObject(r.body?.string() ?: "{}")
        }
    }
}
