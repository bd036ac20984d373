package com.garmelio.work

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.zxing.client.android.Intents
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Context get() = RuntimeEnvironment.getApplication()

/** A URL on this machine where nothing answers. */
fun closedUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

/** MainActivity, not yet started, with the app's server setting at [url]. */
fun activityAt(url: String): ActivityController<MainActivity> {
    WorkStore(app).url = url
    return Robolectric.buildActivity(MainActivity::class.java)
}

/** MainActivity as Robolectric starts it, with the app's server setting at [url]. */
fun launch(url: String = closedUrl()): MainActivity = activityAt(url).setup().get()!!

val MainActivity.web: WebView get() = findViewById<WebView>(R.id.web)!!

fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

/** Taps the button [id] and hands [text] back as what the scanner read. */
fun MainActivity.scan(id: Int, text: String) {
    view<View>(id).performClick()
    val capture = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
}

fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done], for what the app's threads post back. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val error = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
    override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
}

/** The server stand-in of stubs/, run on this machine for one test. */
class Stub : Closeable {
    private val process = ProcessBuilder("python3", File("stubs/work_server.py").absolutePath, "--port", "0")
        .redirectErrorStream(true).start()
    val qr: String
    val url: String
    val token: String

    init {
        val out = process.inputStream.bufferedReader()
        var line = out.readLine()
        while (line != null && !line.startsWith("Connect QR: ")) line = out.readLine()
        qr = checkNotNull(line) { "the stand-in did not start" }.removePrefix("Connect QR: ")
        val connect = JSONObject(qr)
        url = connect.getString("url")
        token = connect.getString("token")
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
