/*
 * Drives the real app by hand. It grants camera and mic, starts a stream to the server and key
 * from the app.server and app.key system properties, and prints each toast as it appears. It then
 * stops and waits for the stop report.
 */
package com.example.fireslipbroadcaster

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The app's start (run.sh app SERVER_URL STREAM_KEY), playing the phone and its user; run only when named. */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Counts the toasts already printed; toasts() returns every toast so far, so printToasts
     * prints only the new ones.
     */
    private var printed = 0

    private fun printToasts() = toasts().drop(printed).forEach { println("Toast: $it"); printed++ }

    @Test
    fun run() {
        val activity = compose.activity
        grantCameraAndMic()
        compose.tapStart(System.getProperty("app.server"), System.getProperty("app.key"))
        // Waits at most the default 10 seconds; on timeout it returns false, which is ignored, so
        // the run carries on regardless.
        compose.runLooperUntil {
            printToasts()
            toasts().any { it.startsWith("RTMP ") } && (activity.embeddedUrl() != null || toasts().any { it.startsWith("StartStream") })
        }
        println("Embedded page: ${activity.embeddedUrl()}")
        // Stop is tapped only while streaming, so a failed connect just waits up to 3 seconds for
        // its own StopStream report.
        if (activity.isStreaming.value) compose.onNodeWithText("Stop").performClick()
        compose.runLooperUntil(3_000) { printToasts(); toasts().any { it.startsWith("StopStream") } }
        printToasts()
    }
}
