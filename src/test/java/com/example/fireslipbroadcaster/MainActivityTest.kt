/*
 * Robolectric tests that drive MainActivity through its Compose screen, as a user would, against a
 * local RTMP server and the backend named by the fireslip.api system property. Publishing runs on
 * the RTMP stub's own thread and backend calls go over the network, so every check first waits
 * with runLooperUntil. The tests then look at what a user or the backend would see: toasts, the
 * Start/Stop label, the embedded page's URL, the backend's live page and the RTMP server's stat
 * page. Stop reports are counted from log lines under the FireSlip tag.
 */
package com.example.fireslipbroadcaster

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    /**
     * Read once per test instance, so failedStartStreamStillStartsTheLocalStream can change the
     * property and restore it from this value.
     */
    private val api = System.getProperty("fireslip.api")
    private val rtmp = "rtmp://127.0.0.1:1935/live"

    private fun connect(key: String) {
        grantCameraAndMic()
        compose.tapStart(rtmp, key)
        // Waits up to the default 10 seconds for the activity's isStreaming to turn true and fails
        // the test otherwise.
        assertTrue(compose.runLooperUntil { activity.isStreaming.value })
    }

    private fun tapStop() = compose.onNodeWithText("Stop").performClick()

    /**
     * The tests take the number of stop-stream log lines as the number of times the backend was
     * told to stop.
     */
    private fun stopNotices() = ShadowLog.getLogsForTag("FireSlip").count { it.msg.startsWith("stop-stream") }

    /**
     * Pairs the camera result with the first requested permission and the mic result with the
     * second, as the user's answer to the latest request.
     */
    private fun answerPermissions(camera: Int, mic: Int) = shadowOf(activity).lastRequestedPermission.let {
        activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(camera, mic))
    }

    @Test
    fun launchShowsTheBroadcasterScreen() {
        compose.onNodeWithText("RTMP server").assertExists()
        compose.onNodeWithText("Stream key").assertExists()
        compose.onNodeWithText("Start").assertExists()
        assertEquals("FireSlip Broadcaster", activity.getString(R.string.app_name))
        assertNotNull(BitmapFactory.decodeResource(activity.resources, R.drawable.fireslip_watermark))
    }

    @Test
    fun startPublishesToTheServerAndShowsTheControlPage() {
        connect("job-start")
        assertTrue(compose.runLooperUntil { activity.embeddedUrl() != null })
        assertTrue("RTMP Connected ✅" in toasts())
        compose.onNodeWithText("Stop").assertExists()
        // The embedded page is the backend's live page for the key, with embed=1 added.
        assertEquals("$api/live/job-start?embed=1", activity.embeddedUrl())
        assertTrue(URL("$api/live/job-start").readText().contains("is live"))
        assertTrue(URL("http://127.0.0.1:8091/stat").readText().contains("<name>job-start</name>"))
    }

    @Test
    fun stopEndsTheStreamAndTellsTheBackendOnce() {
        connect("job-stop")
        tapStop()
        assertTrue(compose.runLooperUntil { stopNotices() == 1 && "RTMP Disconnected" in toasts() })
        // Runs the looper for 500 ms on a condition that never holds, so a late second stop notice
        // would be caught by the next assert.
        compose.runLooperUntil(500) { false }
        assertEquals(1, stopNotices())
        assertTrue("Stream stopped" in toasts() && "StopStream (User Stop) 200: {\"status\":\"ended\"}" in toasts())
        compose.onNodeWithText("Start").assertExists()
        assertNull(activity.embeddedUrl())
        assertTrue(URL("$api/live/job-stop").readText().contains("is ended"))
    }

    @Test
    fun rtmpFailureStopsTheStreamAndTellsTheBackendOnce() {
        grantCameraAndMic()
        // Nothing is expected to accept on port 1, so the RTMP connect fails and the stop report
        // must carry the reason RTMP Failed.
        compose.tapStart("rtmp://127.0.0.1:1/live", "job-fail")
        assertTrue(compose.runLooperUntil { stopNotices() == 1 })
        assertTrue(toasts().any { it.startsWith("RTMP Failed: ") })
        assertTrue(toasts().any { it.startsWith("StopStream (RTMP Failed) 200: ") })
        compose.onNodeWithText("Start").assertExists()
    }

    @Test
    fun closeHidesTheControlPage() {
        connect("job-embed")
        assertTrue(compose.runLooperUntil { activity.embeddedUrl() != null })
        compose.onNodeWithText("Close").performClick()
        assertTrue(compose.runLooperUntil { activity.embeddedUrl() == null })
        compose.onNodeWithText("Stop").assertExists()
    }

    @Test
    fun watermarkGoesOnOnceAndEachSessionTellsTheBackendOnce() {
        connect("job-mark-1")
        // The watermark set during the first session; assertSame below shows the second session
        // reuses it rather than adding another.
        val watermark = activity.openGlView.filter
        assertNotNull(watermark?.image)
        tapStop()
        connect("job-mark-2")
        assertSame(watermark, activity.openGlView.filter)
        tapStop()
        assertTrue(compose.runLooperUntil { stopNotices() == 2 })
    }

    @Test
    fun pauseStopsThePreviewAndResumeRestartsItWhenNoStreamRuns() {
        connect("job-life")
        // rtmpCamera is private to the activity, so it is read by reflection.
        val camera = ReflectionHelpers.getField<RtmpCamera2>(activity, "rtmpCamera")
        val scenario = compose.activityRule.scenario
        // Moving to STARTED pauses the activity. While a stream runs, the preview stays off even
        // after resuming, and only after Stop does a resume restart it.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(camera.isOnPreview)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(camera.isOnPreview)
        tapStop()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(camera.isOnPreview)
    }

    @Test
    fun destroyEndsTheStreamAndAWaitingStart() {
        connect("job-gone")
        val camera = ReflectionHelpers.getField<RtmpCamera2>(activity, "rtmpCamera")
        // A second activity never made visible, so its preview view has no window and the stub
        // camera's preview never starts.
        val hidden = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        hidden.get().onStartRequested(rtmp, "job-hidden-gone")
        compose.waitForIdle()
        // Destroying it while its start is still waiting for the preview must cancel that start,
        // so no "Preview not ready" toast may appear within 3 seconds.
        hidden.destroy()
        assertFalse(compose.runLooperUntil(3_000) { "Preview not ready — try again" in toasts() })
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertFalse(camera.isStreaming)
    }

    @Test
    fun grantedPermissionsResumeTheWaitingStartOnce() {
        compose.tapStart(rtmp, "job-grant")
        // Without granted permissions, the tap only asks for them. The start resumes from
        // onRequestPermissionsResult, and the count below shows it runs once.
        assertEquals("Requesting permissions…", ShadowToast.getTextOfLatestToast())
        answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertTrue(compose.runLooperUntil { activity.isStreaming.value })
        assertEquals(1, toasts().count { it == "Starting stream…" })
    }

    @Test
    fun cameraWithoutMicIsDenied() {
        compose.tapStart(rtmp, "job-deny")
        // The camera alone is not enough: a denied mic must still give the denial toast.
        answerPermissions(PERMISSION_GRANTED, PERMISSION_DENIED)
        compose.runLooperUntil(500) { false }
        assertEquals("Permissions denied (camera/mic)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startNeedsServerAndKeyAndRunsOnceAtATime() {
        grantCameraAndMic()
        compose.tapStart(rtmp, "  ")
        assertEquals("Enter RTMP server + stream key", ShadowToast.getTextOfLatestToast())
        // A blank key is rejected before any permission request is made.
        assertNull(shadowOf(activity).lastRequestedPermission)
        compose.tapStart(rtmp, "job-once")
        assertTrue(compose.runLooperUntil { "Starting stream…" in toasts() })
        // Calling onStartRequested directly gets round the button, which already reads Stop. This
        // checks the guard both while the start is pending and again once streaming.
        activity.onStartRequested(rtmp, "job-once")
        assertEquals("Already streaming (or starting)…", ShadowToast.getTextOfLatestToast())
        assertTrue(compose.runLooperUntil { activity.isStreaming.value })
        activity.onStartRequested(rtmp, "job-once")
        assertEquals("Already streaming (or starting)…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedStartStreamStillStartsTheLocalStream() {
        try {
            // Two backend failures: a path the backend does not serve (404), and a port where
            // nothing answers, which the toast reports as -1. The RTMP stream must start in both
            // cases.
            for ((base, code) in listOf("$api/missing" to 404, "http://127.0.0.1:1" to -1)) {
                System.setProperty("fireslip.api", base)
                connect("job-api$code")
                assertTrue(compose.runLooperUntil { toasts().any { it.startsWith("StartStream failed ($code): ") } })
                tapStop()
            }
        } finally {
            System.setProperty("fireslip.api", api)
        }
    }

    @Test
    fun previewThatNeverStartsEndsTheStart() {
        grantCameraAndMic()
        // Never made visible, so its preview never starts and the waiting start must give up on
        // its own.
        val hidden = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        hidden.onStartRequested(rtmp, "job-hidden")
        assertTrue(compose.runLooperUntil { "Preview not ready — try again" in toasts() })
    }
}
