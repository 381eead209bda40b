/*
 * Wraps Robolectric shadows and Compose test calls into the few actions the tests need. These are:
 * granting camera and mic to the application, filling the fields and tapping Start, reading every
 * toast's text, finding the URL loaded by any WebView in the window, and waiting while the main
 * looper runs. runLooperUntil is the only way the tests wait.
 */
package com.example.fireslipbroadcaster

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// What the tests and the launcher do as the phone and its user.

fun grantCameraAndMic() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/** Types the server and the key into the screen's fields and taps Start. */
fun ComposeTestRule.tapStart(server: String, key: String) {
    // performTextReplacement replaces earlier text, so a second tapStart doesn't append to the
    // first.
    onNodeWithText("RTMP server").performTextReplacement(server)
    onNodeWithText("Stream key").performTextReplacement(key)
    onNodeWithText("Start").performClick()
}

/** The texts of every Toast shown so far, oldest first. */
fun toasts(): List<String> =
    shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map { ReflectionHelpers.getField(shadowOf(it), "text") }

/** Runs the main looper and Compose, with real time passing for the network, until [done] or [millis] have passed. */
fun ComposeTestRule.runLooperUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        // Real time, not looper time, bounds the wait; false means it timed out.
        if (System.currentTimeMillis() > end) return false
        // Each round moves the paused main looper's clock forward 50 ms and lets Compose settle.
        // It then sleeps 20 ms of real time so other threads, such as the RTMP one, can progress.
        // done is checked first, so a condition that already holds returns true without running
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        waitForIdle()
        Thread.sleep(20)
    }
    return true
}

/** The URL the embedded control page loaded, or null while none is shown. */
fun Activity.embeddedUrl(): String? {
    // Depth-first search that returns the first WebView under the decor view, or null while no
    // embed is composed.
    fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    // The URL comes from Robolectric's shadow record of loadUrl, not from a rendered page.
    return find(window.decorView)?.let { shadowOf(it).lastLoadedUrl }
}
