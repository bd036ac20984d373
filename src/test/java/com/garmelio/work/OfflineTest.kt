/*
 * Tests the offline screen that replaces the page after a main-frame load error. The screen lists
 * the cached roster as name buttons and signs a person in by PIN against PBKDF2 hashes. Each
 * sign-in, failed PIN, sign-out and scan becomes an item in WorkStore's "sessions" or "scans"
 * queue. The offline helper seeds WorkStore with a URL, a token and the roster before launch, so
 * the activity starts already set up. It then fires the error that switches to the offline screen.
 */
package com.garmelio.work

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    /** A pin_hash in the app's format: pbkdf2$<iterations>$<salt>$<hash>. */
    private fun hash(pin: String): String {
        // A fresh random salt each call makes two hashes of the same PIN differ, so Pin.verify has
        // to take the salt from the stored string.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 1000, 256)).encoded
        val b64 = Base64.getEncoder()
        return "pbkdf2\$1000\$${b64.encodeToString(salt)}\$${b64.encodeToString(key)}"
    }

    /**
     * Both people carry their ids and hashes, and the tests rely on this order: index 1 is Ben
     * Okafor with id 2.
     */
    private val roster = JSONArray()
        .put(JSONObject().put("id", 1).put("name", "Ana Lopez").put("pin_hash", hash("1234")))
        .put(JSONObject().put("id", 2).put("name", "Ben Okafor").put("pin_hash", hash("5678")))
        .toString()

    /** The offline screen of a connected device whose server is gone, with [people] cached. */
    private fun offline(people: String = roster): MainActivity {
        val url = closedUrl()
        // Written before launch because the activity reads these settings when it starts. launch
        // then writes the same URL again.
        WorkStore(app).apply { this.url = url; token = "device.token"; this.people = people }
        val a = launch(url)
        shadowOf(a.web).webViewClient.onReceivedError(a.web, request(url), error)
        return a
    }

    /**
     * Each read builds a new WorkStore on the application context, so it sees whatever the
     * activity has saved.
     */
    private val store get() = WorkStore(app)
    private fun MainActivity.names() = view<ViewGroup>(R.id.offNames).views().filterIsInstance<MaterialButton>()
    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Selects the named person's button, types the PIN and taps sign in; tests then read the
     * toast, the store or the labels.
     */
    private fun MainActivity.signIn(name: String, pin: String) {
        names().single { it.text == name }.performClick()
        view<EditText>(R.id.offPin).setText(pin)
        view<View>(R.id.offSignIn).performClick()
    }

    @Test
    fun theRosterShowsAsNamesWithTheQueuedCountAndAnEmptyOneSaysSo() {
        // Queued before launch, so the offline screen shows a count of one from the start.
        store.enqueueScan("BOX-7", 1)
        val a = offline()
        assertEquals(listOf("Ana Lopez", "Ben Okafor"), a.names().map { it.text.toString() })
        assertEquals(a.getString(R.string.off_pick_name), a.text(R.id.offWho))
        assertEquals(a.getString(R.string.off_queued, 1), a.text(R.id.offQueued))
        // An empty JSON array gives no name buttons and the no-people message in place of the
        // prompt to pick a name.
        val empty = offline("[]")
        assertTrue(empty.names().isEmpty())
        assertEquals(a.getString(R.string.off_no_people), empty.text(R.id.offWho))
    }

    @Test
    fun theRightPinSignsThatPersonIn() {
        val a = offline()
        // Tapping a name reveals the PIN field and appends that person's name to the sign-in
        // button label.
        a.names()[1].performClick()
        assertEquals(View.VISIBLE, a.view<View>(R.id.offPinWrap).visibility)
        assertEquals(a.getString(R.string.off_sign_in) + " Ben Okafor", a.text(R.id.offSignIn))
        a.signIn("Ben Okafor", "5678")
        // A correct PIN stores the person's id as the offline user, shows the scan button and
        // queues one sign_in item with that id.
        assertEquals(2, store.offlineUserId)
        assertEquals(a.getString(R.string.off_signed_in, "Ben Okafor"), a.text(R.id.offWho))
        assertEquals(View.VISIBLE, a.view<View>(R.id.offScan).visibility)
        val session = store.peek("sessions").single()
        assertEquals("sign_in", session.getString("kind"))
        assertEquals(2, session.getInt("user_id"))
    }

    @Test
    fun wrongPinsAreQueuedAndTheFifthLocksPinEntry() {
        val a = offline()
        // Each of the first four wrong PINs shows the wrong-PIN toast.
        repeat(4) { a.signIn("Ana Lopez", "0000") }
        assertEquals(a.getString(R.string.off_wrong_pin), ShadowToast.getTextOfLatestToast())
        a.signIn("Ana Lopez", "0000")
        assertEquals(a.getString(R.string.off_locked, 10), ShadowToast.getTextOfLatestToast())
        val failed = store.peek("sessions")
        // All five failures are queued as pin_failed for user 1, and the fifth carries the locked
        // flag.
        assertEquals(List(5) { "pin_failed" to 1 }, failed.map { it.getString("kind") to it.getInt("user_id") })
        assertTrue(failed.last().optBoolean("locked"))

        // During the lockout even the right PIN is refused: nobody is signed in and no further
        // session item is queued.
        a.signIn("Ana Lopez", "1234")
        assertEquals(a.getString(R.string.off_locked, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(0, store.offlineUserId)
        assertEquals(5, store.queued("sessions"))
    }

    @Test
    fun signOutAfterItsConfirmationIsQueuedAndShowsTheNamesAgain() {
        val a = offline()
        a.signIn("Ana Lopez", "1234")
        // Sign-out waits for confirmation in a dialog; the idle runs what the positive button
        // posted.
        a.view<View>(R.id.offSignOut).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val out = store.peek("sessions").last()
        assertEquals("sign_out" to 1, out.getString("kind") to out.getInt("user_id"))
        assertEquals(0, store.offlineUserId)
        assertEquals(2, a.names().size)
    }

    @Test
    fun aScanWhileSignedInIsQueuedWithThePersonToastedAndCounted() {
        val a = offline()
        a.signIn("Ben Okafor", "5678")
        // The scan helper taps the scan button and answers the capture activity with this text.
        a.scan(R.id.offScan, "BOX-7")
        val scan = store.peek("scans").single()
        // The queued scan carries the signed-in person's id, 2.
        assertEquals("BOX-7" to 2, scan.getString("payload") to scan.getInt("user_id"))
        assertEquals(a.getString(R.string.off_scanned, "BOX-7"), ShadowToast.getTextOfLatestToast())
        // The count shown is 1 after the scan, although the sign-in also queued a session item.
        assertEquals(a.getString(R.string.off_queued, 1), a.text(R.id.offQueued))
    }

    @Test
    fun pinVerifyRefusesAStoredHashOfAnotherForm() {
        val stored = hash("1234")
        assertTrue(Pin.verify("1234", stored))
        assertFalse(Pin.verify("1235", stored))
        // Replacing the scheme prefix or dropping the last field of the stored hash makes
        // verification fail even with the right PIN.
        assertFalse(Pin.verify("1234", stored.replaceFirst("pbkdf2", "sha256")))
        assertFalse(Pin.verify("1234", stored.substringBeforeLast("$")))
    }
}
