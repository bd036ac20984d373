/*
 * Robolectric tests that drive MainActivity through its WebView clients, dialogs, permission
 * prompts and activity results, then read back what it loaded, saved in WorkStore and showed. Most
 * tests start the activity with launch or activityAt, which write the server setting into
 * WorkStore before the activity is built, so the activity reads it on creation. They mostly point
 * it at closedUrl, a local port where nothing answers, so no real page is fetched. Each test calls
 * the shadowed WebViewClient or WebChromeClient callbacks directly, in place of real network
 * events. It then checks shadow state such as lastLoadedUrl, started intents and requested
 * permissions.
 */
package com.garmelio.work

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startLoadsTheDefaultServerWithItsSettingsAndShowsOffline() {
        // created, not yet shown: the pinger, which would reach the default server, is not run
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Nothing is written to WorkStore here, so the activity falls back to DEFAULT_URL.
        assertEquals(MainActivity.DEFAULT_URL, shadowOf(a.web).lastLoadedUrl)
        val ws = a.web.settings
        assertTrue(ws.javaScriptEnabled && ws.domStorageEnabled)
        // Only the suffix is checked; the WebView's own user agent comes before it.
        assertTrue(ws.userAgentString.endsWith(" Garmelio/1.0"))
        val dot = a.view<TextView>(R.id.srvdot)
        // Before any page has finished loading, the status dot starts in its offline text and red
        // colour.
        assertEquals(a.getString(R.string.srv_off), dot.text.toString())
        assertEquals(a.getColor(R.color.red), dot.currentTextColor)
    }

    @Test
    fun linksOnTheServerHostStayAndOthersOpenOutside() {
        val url = closedUrl()
        val a = launch(url)
        val client = shadowOf(a.web).webViewClient
        // A URL on the server's own host returns false, so the WebView loads it itself and no
        // outside activity starts.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("$url/people")))
        assertNull(shadowOf(a).nextStartedActivity)
        // A URL on any other host returns true and is handed to an ACTION_VIEW intent carrying
        // that exact URL.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://maps.example/here")))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://maps.example/here", out.dataString)
    }

    @Test
    fun mainFrameErrorShowsOfflineAndRetryLoadsAgain() {
        val url = closedUrl()
        val a = launch(url)
        val offline = a.view<View>(R.id.offline)
        val client = shadowOf(a.web).webViewClient
        // An error on a sub-resource, such as an image, must leave the offline screen hidden.
        client.onReceivedError(a.web, request("$url/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        // Only a main-frame error shows the offline screen, and it also hides the pull-to-refresh
        // layout.
        client.onReceivedError(a.web, request(url), error)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, a.view<View>(R.id.refresh).visibility)
        // Retry reloads the WebView's current history entry, so the page the user was on comes
        // back, not the server root.
        shadowOf(a.web).pushEntryToHistory("$url/people")
        a.view<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals("$url/people", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun pageFinishedShowsOnlineAndStopsTheSpinner() {
        val a = launch()
        val refresh = a.view<SwipeRefreshLayout>(R.id.refresh)
        // The spinner is set by hand so that onPageFinished can be seen to clear it.
        refresh.isRefreshing = true
        shadowOf(a.web).webViewClient.onPageFinished(a.web, a.web.url)
        val dot = a.view<TextView>(R.id.srvdot)
        assertEquals(a.getString(R.string.srv_on), dot.text.toString())
        assertEquals(a.getColor(R.color.green), dot.currentTextColor)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun serverDialogSavesAndLoadsOnlyAnHttpUrl() {
        val url = closedUrl()
        val a = launch(url)
        // Opens the server dialog, checks that its single text field is prefilled with the saved
        // URL, enters text and confirms. It then idles the main looper so the work posted by the
        // click has run before the caller asserts.
        fun answer(text: String) {
            a.view<View>(R.id.server).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val input = dialog.window!!.decorView.views().filterIsInstance<EditText>().single()
            assertEquals(WorkStore(a).url, input.text.toString())
            input.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Text with no http scheme is refused: the saved URL and the loaded page both stay at the
        // first address.
        answer("workapp.local")
        assertEquals(url, WorkStore(a).url)
        assertEquals(url, shadowOf(a.web).lastLoadedUrl)
        // A second closedUrl gets a different free port, so saving it can be told apart from the
        // first.
        val other = closedUrl()
        answer(other)
        assertEquals(other, WorkStore(a).url)
        assertEquals(other, shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun cameraRequestIsGrantedWhenHeldElseAskedFor() {
        val a = launch()
        var granted: Array<String>? = null
        var denied = false
        // A fake web request that records whether the activity granted it and with which
        // resources.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(a.web.url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val chrome = shadowOf(a.web).webChromeClient
        // The app does not hold CAMERA yet, so the activity asks the system for it instead of
        // granting.
        chrome.onPermissionRequest(request)
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // Feeding a denial back with the same request code makes the activity deny the pending web
        // request.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied)
        assertNull(granted)

        // Once CAMERA is held, a new request is granted at once with the resource it asked for,
        // and no prompt is needed.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(request)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun fileChooserOffersTheCameraAndHandsBackThePhotoThePickOrNothing() {
        val a = launch()
        var got: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { got = it }
        // The page asks for video only, yet the chooser is expected to offer every type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // onShowFileChooser must return true to keep the callback. The chooser intent it starts is
        // then answered with the given result, which reaches the callback.
        fun choose(resultCode: Int, result: Intent?): Intent {
            assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, callback, params))
            val chooser = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(chooser, resultCode, result)
            return chooser
        }

        // RESULT_OK with no data intent counts as a camera shot, so the callback receives the
        // photo URI that was placed in EXTRA_OUTPUT.
        val chooser = choose(Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // The camera capture intent is the first extra initial intent beside the file picker.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.garmelio.work.files", photo.authority)
        assertTrue(photo.path!!.contains("/camera/photo_"))
        assertArrayEquals(arrayOf(photo), got)

        val picked = Uri.parse("content://media/external/images/7")
        // A result whose data is set hands that picked URI back instead of the photo.
        choose(Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got)
        // Cancelling still answers the callback, with null, so the page is not left waiting.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(got)
    }

    @Test
    fun backGoesBackInThePageElseClosesAndARecreatedActivityKeepsThePage() {
        val url = closedUrl()
        val controller = activityAt(url).setup()
        // The history entry is pushed before recreate so the test can check that the WebView state
        // survives the activity being rebuilt.
        shadowOf(controller.get().web).pushEntryToHistory("$url/people")
        val a = controller.recreate().get()
        assertEquals("$url/people", a.web.copyBackForwardList().currentItem?.url)
        // While the page can go back, Back calls goBack once and the activity stays open.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        // With no page history left, Back finishes the activity.
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
