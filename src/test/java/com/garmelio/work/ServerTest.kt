/*
 * Tests the paths that reach a live server: the status pinger, connecting by QR code, syncing the
 * offline queues, and the device lookup. Each test starts the Python script through Stub on a free
 * local port and reads its URL, token and QR text from the script's output. The app does this work
 * on its own threads and posts results back to the main looper. The tests therefore poll with
 * waitUntil, which idles the looper until a condition holds or ten seconds pass. use closes Stub,
 * which ends the server process even when an assertion fails.
 */
package com.garmelio.work

import android.os.Looper
import android.webkit.CookieManager
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    @Test
    fun pingerShowsTheServerOnlineThenOfflineOnceItIsGone() {
        val stub = Stub()
        val a = launch(stub.url)
        val dot = a.view<TextView>(R.id.srvdot)
        // The dot only turns green once the first ping's answer has been posted back to the main
        // looper.
        waitUntil { dot.text.toString() == a.getString(R.string.srv_on) }
        assertEquals(a.getColor(R.color.green), dot.currentTextColor)
        stub.close()
        // Moving the looper clock forward lets the next scheduled ping run and find the closed
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitUntil { dot.text.toString() == a.getString(R.string.srv_off) }
        assertEquals(a.getColor(R.color.red), dot.currentTextColor)
    }

    @Test
    fun connectQrStoresTheDeviceSetsItsCookieAndLoadsTheUrlAndABadOneSaysSo() = Stub().use { stub ->
        val a = launch()
        val store = WorkStore(a)
        // A token with no dot is refused with the bad-QR toast, and nothing is saved.
        a.scan(R.id.offConnect, """{"url":"${stub.url}","token":"no-dot"}""")
        assertEquals(a.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast())
        assertFalse(store.configured)

        // A valid QR saves the URL and token and sets the device cookie for that URL. It then
        // loads the page and, in the background, fetches the roster.
        a.scan(R.id.offConnect, stub.qr)
        assertEquals(stub.url, store.url)
        assertEquals(stub.token, store.token)
        assertTrue(CookieManager.getInstance().getCookie(stub.url).contains("garmelio_device=${stub.token}"))
        assertEquals(stub.url, shadowOf(a.web).lastLoadedUrl)
        assertEquals(a.getString(R.string.connected_ok, stub.url), ShadowToast.getTextOfLatestToast())
        waitUntil { store.people.contains("Ana Lopez") }
    }

    @Test
    fun syncFetchesTheRosterAndDropsOnlyTheItemsTheServerSettled() = Stub().use { stub ->
        val store = WorkStore(app)
        store.url = stub.url
        store.token = stub.token
        // User 99 is absent from the server's roster, so only that session should stay queued
        // after sync.
        store.enqueueSession("sign_in", 1, "1234")
        store.enqueueSession("sign_in", 99, "4321") // nobody on the server's roster: not taken
        store.enqueueScan("BOX-7", 1)
        // Starting the activity is what triggers the sync; the test then polls until the queues
        // settle.
        launch(stub.url)
        waitUntil { store.queued("scans") == 0 && store.queued("sessions") == 1 }
        assertEquals(99, store.peek("sessions").single().getInt("user_id"))
        assertEquals("Ana Lopez", JSONArray(store.people).getJSONObject(0).getString("name"))
    }

    @Test
    fun syncWithAWrongTokenKeepsEveryQueue() = Stub().use { stub ->
        val store = WorkStore(app)
        store.url = stub.url
        store.token = "wrong.token"
        store.enqueueSession("sign_in", 1, "1234")
        store.enqueueScan("BOX-7", 1)
        // The sync runs with queued items but a token the server refuses.
        val a = launch(stub.url)
        // the ping finds the server and, with items queued, syncs again
        waitUntil { a.view<TextView>(R.id.srvdot).text.toString() == a.getString(R.string.srv_on) }
        // With no change to poll for, a fixed pause gives the sync thread time to finish before
        // the queues are checked.
        Thread.sleep(1000)
        assertEquals(1, store.queued("sessions"))
        assertEquals(1, store.queued("scans"))
        // A refused sync leaves both queues whole and stores no roster.
        assertEquals("", store.people)
    }

    @Test
    fun meReturnsTheServersRecordOfTheDevice() = Stub().use { stub ->
        val me = WorkApi(stub.url, stub.token).me()
        assertEquals("Front desk terminal", me.getString("device"))
        assertEquals(stub.url, me.getString("url"))
    }
}
