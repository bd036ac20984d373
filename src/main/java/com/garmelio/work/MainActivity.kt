/*
 * Hosts the server's web app in a WebView and switches to a native offline screen when a
 * main-frame load fails. The WebView clients keep same-host links inside the app, ask Android for
 * the camera on the page's behalf, and feed the page's file chooser from a picker or a camera
 * capture. The activity-result launchers report back through fields that their callbacks then
 * clear. A connect QR stores the server URL and device token and sets a device cookie. The offline
 * screen lets a listed person sign in with a PIN, scan items and sign out, each queued in the
 * store. refreshCache, serialised by one lock, pulls the people list and sends the queues on a
 * background thread, and the pinger checks reachability every 20 seconds and starts a sync when
 * something is queued.
 */
package com.garmelio.work

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.garmelio.work.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The work app: the web app in a WebView plus an offline screen.
 *
 * While the server can't be reached, sign-ins, sign-outs and scans are
 * queued locally and sent to the server once it is reachable again.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        // Server used until another URL is set.
        const val DEFAULT_URL = "https://workapp.example"
        // One sync at a time, so no queued item is read and sent by two syncs.
        private val syncLock = Any()
    }

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the connection settings, the cached people list, the offline sign-in state, the PIN
     * lockout counters and the "sessions" and "scans" queues, as used below.
     */
    private lateinit var store: WorkStore

    /**
     * Reads the URL that connectFromQr and askServer save under "url"; the elvis covers a stored
     * null.
     */
    private fun getServerUrl(): String {
        return prefs.getString("url", DEFAULT_URL) ?: DEFAULT_URL
    }

    /**
     * One launcher serves both scan buttons, and scanMode, set just before launch, decides whether
     * the text connects the device or is queued as an item. A cancelled scan has null contents and
     * is ignored.
     */
    private val scanner = registerForActivityResult(ScanContract()) { res ->
        val text = res.contents ?: return@registerForActivityResult
        if (scanMode == "device") connectFromQr(text) else offlineScanned(text)
    }
    private var scanMode = "device" // "device" = connect QR, "work" = an item

    /**
     * Answers the page's pending camera request, granting it only if every asked permission was
     * allowed. The location request launched below also lands here, and with no web request
     * pending it returns early.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        val pending = pendingWebPermission ?: return@registerForActivityResult
        if (perms.values.all { it }) pending.grant(pending.resources) else pending.deny()
        pendingWebPermission = null
    }
    private var pendingWebPermission: PermissionRequest? = null

    /**
     * The open chooser's callback, which must get one value, null included, before another chooser
     * replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target file for a camera capture, prepared in onShowFileChooser.
     */
    private var cameraUri: Uri? = null
    /**
     * A picked item arrives as data, but a capture written to EXTRA_OUTPUT usually returns no
     * data, so cameraUri is used. A cancel sends null, which lets the page open a chooser again.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uris = if (res.resultCode == RESULT_OK) {
            res.data?.data?.let { arrayOf(it) } ?: cameraUri?.let { arrayOf(it) }
        } else null
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
        cameraUri = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        prefs = getSharedPreferences("workapp", MODE_PRIVATE)
        store = WorkStore(this)
        // Once the device is connected, carry the device cookie.
        if (store.configured) setDeviceCookie()

        val ws = b.web.settings
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.mediaPlaybackRequiresUserGesture = false
        ws.allowFileAccess = false
        // Identify the app in the user agent
        ws.userAgentString = ws.userAgentString + " Garmelio/1.0"

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are refused for this WebView, so only cookies of the loaded site,
        // such as the device cookie, are kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(b.web, false)

        b.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only hosts are compared, so an http or https link or another port on the same
                // host still stays inside the WebView.
                val host = Uri.parse(getServerUrl()).host
                if (request.url.host == host) return false
                // Links to other hosts open outside the app
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
            // Subresource failures are ignored, so one broken image doesn't replace the page.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    // Main-frame failure shows the offline screen, not a blank page.
                    showOffline(true)
                }
            }
            // A finished page counts as the server being up, and flush writes cookies to storage
            // now rather than later.
            override fun onPageFinished(view: WebView, url: String?) {
                setServerDot(true)
                b.refresh.isRefreshing = false
                CookieManager.getInstance().flush()
            }
        }

        b.web.webChromeClient = object : WebChromeClient() {
            // Only video capture maps to an Android permission here. When the camera is already
            // allowed, the whole request, with every resource it lists, is granted at once.
            override fun onPermissionRequest(request: PermissionRequest) {
                val needed = mutableListOf<String>()
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    needed.add(Manifest.permission.CAMERA)
                }
                val missing = needed.filter {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) {
                    request.grant(request.resources)
                } else {
                    // Held until the launcher's result arrives; a second request before then
                    // replaces it.
                    pendingWebPermission = request
                    permissions.launch(missing.toTypedArray())
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback,
            ) {
                if (ContextCompat.checkSelfPermission(this@MainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
                }
                // The last argument false means the WebView does not remember this choice for the
                // origin.
                callback.invoke(origin, true, false)
            }

            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // An earlier chooser still waiting is answered with null first, since the WebView
                // expects each callback to be answered.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // Any accepted type starting with "video" widens the picker to all files;
                // otherwise only images are offered.
                val pick = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (params.acceptTypes.any { it.startsWith("video") }) "*/*" else "image/*")
                // Offer the camera as an extra choice
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
                // Each chooser gets a fresh timestamped file in cache/camera, shared through the
                // "<package>.files" FileProvider authority. The URI is made even if the user then
                // picks from the gallery.
                cameraUri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", file)
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The camera goes in EXTRA_INITIAL_INTENTS, so it appears beside the content
                // pickers in one chooser.
                val chooserIntent = Intent.createChooser(pick, getString(R.string.choose_photo))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                chooser.launch(chooserIntent)
                // True tells the WebView that the callback will be answered later.
                return true
            }
        }

        b.refresh.setOnRefreshListener { b.web.reload() }
        // Retry reloads the current page, or the server URL when nothing has loaded yet.
        b.retry.setOnClickListener { showOffline(false); b.web.loadUrl(b.web.url ?: getServerUrl()) }
        b.server.setOnClickListener { askServer() }
        wireOffline()
        if (store.configured) refreshCache()

        onBackPressedDispatcher.addCallback(this) {
            if (b.web.canGoBack()) b.web.goBack() else finish()
        }

        // A fresh start loads the server. After recreation, the WebView's history comes back from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) b.web.loadUrl(getServerUrl())
        else b.web.restoreState(savedInstanceState)

        // Shown as offline until the first real response.
        setServerDot(false)
        // Starts the reachability loop; pinger reposts itself.
        b.root.post(pinger)
    }

    /**
     * The status dot follows the offline state, and the offline screen is rebuilt from the store
     * each time it is shown.
     */
    private fun showOffline(on: Boolean) {
        b.offline.visibility = if (on) View.VISIBLE else View.GONE
        b.refresh.visibility = if (on) View.GONE else View.VISIBLE
        b.refresh.isRefreshing = false
        setServerDot(!on)
        if (on) renderOffline()
    }

    /** Device cookie on the stored server URL, carrying the token from the connect QR. */
    private fun setDeviceCookie() {
        // Secure is added only for https URLs, so a plain-http server still receives the cookie.
        val secure = if (store.url.startsWith("https")) "; Secure" else ""
        CookieManager.getInstance().setCookie(
            store.url,
            "garmelio_device=${store.token}; Path=/; SameSite=Lax$secure",
        )
        CookieManager.getInstance().flush()
    }

    private fun connectFromQr(text: String) {
        try {
            val j = JSONObject(text)
            val url = j.optString("url")
            val token = j.optString("token")
            if (!url.startsWith("http") || !token.contains('.')) throw IllegalArgumentException()
            // The store is written before setDeviceCookie, which reads store.url and store.token;
            // prefs gets the same URL for what the WebView loads.
            store.url = url
            store.token = token
            prefs.edit().putString("url", url).apply()
            setDeviceCookie()
            refreshCache()
            Toast.makeText(this, getString(R.string.connected_ok, url), Toast.LENGTH_LONG).show()
            showOffline(false)
            b.web.loadUrl(url)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.bad_qr, Toast.LENGTH_LONG).show()
        }
    }

    // ---------------------------------------------------------- offline

    /** Best-effort sync whenever online: roster + queues. Never fatal. */
    private fun refreshCache() {
        if (!store.configured) return
        // Each call starts a new thread, and the shared lock serialises them so two passes never
        // send the same queued items.
        thread { synchronized(syncLock) {
            try {
                val api = WorkApi(store.url, store.token)
                store.people = api.people()
                // peek reads without removing, and drop runs only after the send returns, so a
                // failed call leaves the queue as it was.
                val sessions = store.peek("sessions")
                if (sessions.isNotEmpty()) store.drop("sessions", api.sendSessions(sessions))
                val scans = store.peek("scans")
                if (scans.isNotEmpty()) store.drop("scans", api.sendScans(scans))
                // Redrawn on the UI thread, and only if the offline screen is showing, to show the
                // new people list and queue count.
                runOnUiThread { if (b.offline.visibility == View.VISIBLE) renderOffline() }
            } catch (_: Exception) {
                // still offline — the queues stay for the next pass
            }
        } }
    }

    /**
     * Any parse failure gives an empty list, which renderOffline shows as the no-people message.
     */
    private fun peopleJson(): JSONArray = try { JSONArray(store.people) } catch (_: Exception) { JSONArray() }

    /**
     * Shows the connect button only while unconnected, sign-out and scan only while someone is
     * signed in, and name buttons only when connected with nobody signed in. The PIN field stays
     * hidden until a name is tapped.
     */
    private fun renderOffline() {
        b.offConnect.visibility = if (store.configured) View.GONE else View.VISIBLE
        // An id of 0 means nobody is signed in offline; offlineSignOut resets it to 0.
        val signed = store.offlineUserId != 0
        b.offWho.text = if (signed) getString(R.string.off_signed_in, store.offlineUserName)
                        else getString(R.string.off_pick_name)
        b.offNames.removeAllViews()
        b.offSignOut.visibility = if (signed) View.VISIBLE else View.GONE
        b.offScan.visibility = if (signed) View.VISIBLE else View.GONE
        b.offQueued.text = getString(R.string.off_queued, store.queued("scans"))
        b.offPinWrap.visibility = View.GONE
        b.offSignIn.visibility = View.GONE
        if (signed || !store.configured) return
        val people = peopleJson()
        if (people.length() == 0) {
            b.offWho.text = getString(R.string.off_no_people)
            return
        }
        for (i in 0 until people.length()) {
            val person = people.getJSONObject(i)
            val btn = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            btn.text = person.optString("name")
            btn.textSize = 20f
            // 56 dp in pixels, so a density of 2.0 gives 112 px.
            btn.minHeight = (56 * resources.displayMetrics.density).toInt()
            // Tapping a name only selects it, and offlineSignIn later reads pendingPerson.
            btn.setOnClickListener {
                pendingPerson = person
                b.offPinWrap.visibility = View.VISIBLE
                b.offSignIn.visibility = View.VISIBLE
                b.offPin.setText("")
                b.offPin.requestFocus()
                b.offSignIn.text = getString(R.string.off_sign_in) + " " + person.optString("name")
            }
            b.offNames.addView(btn)
        }
    }

    /**
     * The person whose name was tapped, cleared after a successful sign-in.
     */
    private var pendingPerson: JSONObject? = null

    private fun offlineSignIn() {
        val person = pendingPerson ?: return
        val now = System.currentTimeMillis()
        // Checked before the PIN is read, so no attempt is counted while locked.
        if (store.pinLockedUntil > now) {
            // Rounded up to whole minutes: with 90 s left, 90000 / 60000 = 1, plus 1 gives 2.
            val mins = ((store.pinLockedUntil - now) / 60000L + 1).toInt()
            toast(getString(R.string.off_locked, mins)); return
        }
        val pin = b.offPin.text?.toString()?.trim().orEmpty()
        // Only a four-character entry is checked against the person's hash; any other length
        // counts as a failure.
        if (pin.length == 4 && Pin.verify(pin, person.optString("pin_hash"))) {
            store.pinFailures = 0
            store.offlineUserId = person.optInt("id")
            store.offlineUserName = person.optString("name")
            // The sign-in is queued, and refreshCache sends it at once if the server answers.
            store.enqueueSession("sign_in", store.offlineUserId, pin)
            pendingPerson = null
            renderOffline()
            refreshCache()
        } else {
            store.pinFailures += 1
            // The failure count is one for all people. The fifth miss in a row locks entry for 10
            // minutes and resets the count, giving five fresh tries after the lock.
            val locked = store.pinFailures >= 5
            // Failed tries are queued too, with at most 8 typed characters and whether this miss
            // caused the lock.
            store.enqueueSession("pin_failed", person.optInt("id"), pin.take(8), locked)
            if (locked) {
                store.pinLockedUntil = now + 10 * 60_000L
                store.pinFailures = 0
                toast(getString(R.string.off_locked, 10))
            } else toast(getString(R.string.off_wrong_pin))
            b.offPin.setText("")
        }
    }

    private fun offlineSignOut() {
        if (store.offlineUserId == 0) return
        // Queued before the id is cleared, since the entry needs it.
        store.enqueueSession("sign_out", store.offlineUserId)
        store.offlineUserId = 0
        store.offlineUserName = ""
        renderOffline()
        refreshCache()
    }

    private fun offlineScanned(code: String) {
        // Scans are accepted only while someone is signed in offline; otherwise they are dropped
        // without notice.
        if (store.offlineUserId == 0) return
        store.enqueueScan(code, store.offlineUserId)
        // The toast shows at most 40 characters of the code.
        toast(getString(R.string.off_scanned, code.take(40)))
        renderOffline()
        refreshCache()
    }

    private fun wireOffline() {
        // Connect scans run without a beep and work scans with one. scanMode must be set before
        // launch because the result callback reads it.
        b.offConnect.setOnClickListener {
            scanMode = "device"
            scanner.launch(ScanOptions().setOrientationLocked(false).setBeepEnabled(false))
        }
        b.offSignIn.setOnClickListener { offlineSignIn() }
        b.offSignOut.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.off_sure)
                .setPositiveButton(R.string.ok) { _, _ -> offlineSignOut() }
                .setNegativeButton(R.string.cancel, null).show()
        }
        b.offScan.setOnClickListener {
            scanMode = "work"
            scanner.launch(ScanOptions().setOrientationLocked(false).setBeepEnabled(true))
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // ------------------------------------------------------------- server

    private fun setServerDot(ok: Boolean) {
        b.srvdot.text = getString(if (ok) R.string.srv_on else R.string.srv_off)
        b.srvdot.setTextColor(getColor(if (ok) R.color.green else R.color.red))
    }

    /**
     * Sends HEAD to /login on a background thread and counts any 2xx or 3xx as up. Redirects are
     * not followed, so a redirect response itself counts as reachable.
     */
    private val pinger = object : Runnable {
        override fun run() {
            thread {
                val ok = try {
                    val c = URL(getServerUrl() + "/login").openConnection() as HttpURLConnection
                    c.connectTimeout = 4000; c.readTimeout = 4000; c.requestMethod = "HEAD"
                    c.instanceFollowRedirects = false
                    c.responseCode in 200..399
                } catch (_: Exception) { false }
                runOnUiThread {
                    setServerDot(ok)
                    // Server reachable: send whatever is still queued.
                    if (ok && (store.queued("scans") > 0 || store.queued("sessions") > 0)) {
                        refreshCache()
                    }
                }
            }
            // The next run is scheduled right away, not after the check ends, so runs start 20 s
            // apart however long one takes.
            b.root.postDelayed(this, 20000)
        }
    }

    private fun askServer() {
        val input = EditText(this)
        input.setText(getServerUrl()); input.setSingleLine()
        AlertDialog.Builder(this)
            .setTitle(R.string.server_title)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                val url = input.text.toString().trim()
                // Only input starting with "http" is saved; anything else closes the dialog with
                // no change. This sets only the prefs URL, not the store URL that sync and the
                // device cookie use.
                if (url.startsWith("http")) {
                    prefs.edit().putString("url", url).apply()
                    showOffline(false)
                    b.web.loadUrl(url)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Saves the WebView's back and forward list for onCreate to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); b.web.saveState(outState) }
    /**
     * Flushes cookies on leaving the foreground, so the device cookie is stored even if the
     * process is then killed.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }
}
