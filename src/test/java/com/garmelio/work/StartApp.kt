package com.garmelio.work

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric, against the server given on the command line,
 * and prints what the screen shows. Not part of the tests (the pom leaves it out):
 * mvn -B test -Dtest=StartApp -Dserver=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = checkNotNull(System.getProperty("server")) { "give the server: -Dserver=URL" }
        val a = launch(server)
        val dot = a.view<TextView>(R.id.srvdot)
        // the first ping's answer, or offline when none comes
        try { waitUntil(6) { dot.text.toString() == a.getString(R.string.srv_on) } } catch (_: IllegalStateException) {}
        println("Page loaded: ${shadowOf(a.web).lastLoadedUrl}")
        for (v in a.window.decorView.views()) {
            if (v.isShown && v is TextView) println("${v.javaClass.simpleName}: ${v.text}")
        }
    }
}
