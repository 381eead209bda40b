/*
 * Runs a one-screen camera broadcaster. A Compose screen collects an RTMP server and stream key.
 * The activity gets camera and microphone permission, starts the preview, prepares the encoders
 * and pushes video to server/key. Alongside, it posts the key to a backend start-stream endpoint,
 * shows the page URL that comes back in an embedded view, and posts to stop-stream once per
 * session when the user stops or the connection fails, drops or is refused. The screen reads
 * Compose state fields, and volatile flags block double starts and duplicate stop calls. Preview
 * polling and the delayed start run on one main-thread Handler, so a stop or destroy cancels them
 * together.
 */
package com.example.fireslipbroadcaster

import android.Manifest
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.example.fireslipbroadcaster.ui.theme.FireSlipBroadcasterTheme
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.rtmp.utils.ConnectCheckerRtmp
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.view.OpenGlView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Owns the camera streamer, the UI state the Compose screen reads, and both the RTMP and the
 * backend session lifecycles.
 */
class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate and handed both to RtmpCamera2 and to the screen, so the preview the
     * user sees is the same surface that is encoded.
     */
    internal lateinit var openGlView: OpenGlView
    /**
     * Assigned in onCreate; methods that may run from lifecycle or handler callbacks check
     * isInitialized before touching it.
     */
    private lateinit var rtmpCamera: RtmpCamera2
    // ⭐ Logo watermark
    private var watermarkFilter: ImageObjectFilterRender? = null

    /**
     * Decodes the logo drawable, configures an image filter and installs it on the camera's GL
     * pipeline. The stored filter makes later starts in the same activity skip this work. It is
     * called inside the delayed start just before startStream. Any exception, including a failed
     * decode, is only logged, so the stream still starts without the logo.
     */
    private fun applyWatermarkOnce() {
        if (watermarkFilter != null) return

        try {
            val watermarkBitmap = BitmapFactory.decodeResource(resources, R.drawable.fireslip_watermark)

            Log.d("FireSlip", "Watermark bitmap loaded: ${watermarkBitmap.width}x${watermarkBitmap.height}")

            val filter = ImageObjectFilterRender().apply {
                setImage(watermarkBitmap)

                // Watermark transparency
                setAlpha(0.5f)

                // ⭐ دبّر الحجم / الموقع من هنا
                setScale(30f, 40f)

                setPosition(-5f, -5f)
            }

            watermarkFilter = filter
            rtmpCamera.glInterface.setFilter(filter)

            Log.d("FireSlip", "Watermark filter applied ✅")
        } catch (e: Exception) {
            Log.e("FireSlip", "Failed to apply watermark", e)
        }
    }


    // ====== UI state ======
    private val hasPermissions = mutableStateOf(false)

    // We keep a single streaming flag.
    internal val isStreaming = mutableStateOf(false)

    // Keep the last stream key so we can stop the backend session later.
    private var lastStreamKey: String = ""

    // Once we notify /stop-stream for the current session, do not duplicate it.
    @Volatile private var stopNotifiedForThisSession: Boolean = false

    // Guard against double start / double connect
    @Volatile private var startInProgress: Boolean = false
    /**
     * True if the UI flag, the library's own streaming state or an in-flight start says so. The
     * isInitialized check lets it be read before onCreate has built the camera.
     */
    private val streamingOrStarting get() = isStreaming.value || (::rtmpCamera.isInitialized && rtmpCamera.isStreaming) || startInProgress

    // Rotation passed to prepareVideo
    private val VIDEO_ROTATION = 0

    // While the permission dialog is shown, we keep the pending request here
    private var pendingStartServerUrl: String? = null
    /**
     * Filled only when a start must wait for permissions, then consumed and cleared in the
     * permission callback so the request replays once.
     */
    private var pendingStartStreamKey: String? = null

    // Embedded web URL (from /start-stream response)
    internal val controlUrl = mutableStateOf<String?>(null)

    // Backend base address: the system property fireslip.api, else the production host
    private val apiBase get() = System.getProperty("fireslip.api", "https://broadcast-api.example")

    // ====== Stability settings ======
    private val mainHandler = Handler(Looper.getMainLooper())

    // Wait for preview to be ready before calling prepare/start
    private val previewWaitRetries = 15          // 15 * 120ms = ~1.8s max
    private val previewWaitIntervalMs = 120L

    // Small delay after prepare before startStream
    private val startDelayAfterPrepareMs = 350L
    // ====== Video encoder settings ======
    private val VIDEO_W = 1280
    private val VIDEO_H = 720
    private val VIDEO_FPS = 30

    /**
     * About 2.56 Mbit/s for 1280x720 at 30 fps.
     */
    private val VIDEO_BITRATE = 2_560_000

    // Keyframe interval in seconds
    private val VIDEO_IFRAME_INTERVAL_SEC = 1



    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires. Both permissions must come back granted; a missing entry
     * compares as not true and counts as denied.
     */
    private val requestPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val cameraGranted = result[Manifest.permission.CAMERA] == true
            val audioGranted = result[Manifest.permission.RECORD_AUDIO] == true
            hasPermissions.value = cameraGranted && audioGranted

            if (hasPermissions.value) {
                val url = pendingStartServerUrl
                val key = pendingStartStreamKey
                pendingStartServerUrl = null
                pendingStartStreamKey = null

                // Replays the start the user asked for before the dialog. A grant with no pending
                // request only updates the flag.
                if (!url.isNullOrBlank() && !key.isNullOrBlank()) {
                    onStartRequested(url, key)
                }
            } else {
                Toast.makeText(this, "Permissions denied (camera/mic)", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Builds the view, a connection checker and the streamer, then the Compose content. Each
     * checker callback switches to the UI thread before changing state or showing a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        openGlView = OpenGlView(this)

        val connectChecker = object : ConnectCheckerRtmp {
            override fun onConnectionSuccessRtmp() {
                runOnUiThread {
                    isStreaming.value = true
                    startInProgress = false
                    // Clearing the flag here arms one stop-stream notification for this
                    // connection's later failure, disconnect or user stop.
                    stopNotifiedForThisSession = false
                    Toast.makeText(this@MainActivity, "RTMP Connected ✅", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onConnectionFailedRtmp(reason: String) {
                runOnUiThread {
                    isStreaming.value = false
                    startInProgress = false
                    Toast.makeText(this@MainActivity, "RTMP Failed: $reason", Toast.LENGTH_LONG).show()

                    // Ensure streamer object is stopped and API session ends too
                    safeStopStreamLocal()
                    notifyBackendStopStreamOnce("RTMP Failed")
                }
            }

            override fun onDisconnectRtmp() {
                runOnUiThread {
                    isStreaming.value = false
                    startInProgress = false
                    Toast.makeText(this@MainActivity, "RTMP Disconnected", Toast.LENGTH_SHORT).show()
                    // After a user stop has already notified the backend, this call returns early
                    // because the session flag is set.
                    notifyBackendStopStreamOnce("RTMP Disconnected")
                }
            }

            override fun onAuthErrorRtmp() {
                runOnUiThread {
                    isStreaming.value = false
                    startInProgress = false
                    Toast.makeText(this@MainActivity, "RTMP Auth Error", Toast.LENGTH_LONG).show()
                    notifyBackendStopStreamOnce("RTMP Auth Error")
                }
            }

            override fun onAuthSuccessRtmp() {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "RTMP Auth Success", Toast.LENGTH_SHORT).show()
                }
            }

            // Bitrate changes and connection-started events need no action here.
            override fun onNewBitrateRtmp(bitrate: Long) {}
            override fun onConnectionStartedRtmp(rtmpUrl: String) {}
        }

        rtmpCamera = RtmpCamera2(openGlView, connectChecker)

        setContent {
            FireSlipBroadcasterTheme {
                // Reading isStreaming.value and controlUrl.value inside setContent makes the
                // screen recompose whenever either changes.
                BroadcasterScreen(
                    isStreaming = isStreaming.value,
                    openGlView,

                    // Embedded WebView URL
                    controlUrl = controlUrl.value,

                    onStart = { url, key -> onStartRequested(url, key) },
                    onStop = { stopStreaming() },

                    // Hide overlay
                    onCloseEmbed = { controlUrl.value = null }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts only the preview, and only when permissions are known and no stream is live; a
        // start still needs the user.
        if (hasPermissions.value && !isStreaming.value) {
            startPreviewIfNeeded()
        }
    }

    override fun onPause() {
        super.onPause()
        // Frees the camera while in the background; onResume brings the preview back.
        if (::rtmpCamera.isInitialized && rtmpCamera.isOnPreview) rtmpCamera.stopPreview()
    }

    override fun onDestroy() {
        // A waiting start and a running stream end with the screen.
        mainHandler.removeCallbacksAndMessages(null)
        safeStopStreamLocal()
        super.onDestroy()
    }

    // ---------------- Permissions -> then auto-start ----------------

    internal fun onStartRequested(serverUrl: String, streamKey: String) {
        // Trailing slashes are removed because the key is joined with "/". A server ending
        // ".../live/" becomes ".../live", and key "abc" then gives a URL ending "/live/abc".
        val cleanUrl = serverUrl.trim().trimEnd('/')
        val cleanKey = streamKey.trim()

        if (cleanUrl.isEmpty() || cleanKey.isEmpty()) {
            Toast.makeText(this, "Enter RTMP server + stream key", Toast.LENGTH_SHORT).show()
            return
        }

        // A second start is refused before the key changes
        if (streamingOrStarting) {
            Toast.makeText(this, "Already streaming (or starting)…", Toast.LENGTH_SHORT).show()
            return
        }

        // The key is stored and the stop flag reset before any permission prompt, so backend calls
        // after a grant use this session's key.
        lastStreamKey = cleanKey
        stopNotifiedForThisSession = false

        if (!hasPermissions.value) {
            pendingStartServerUrl = cleanUrl
            pendingStartStreamKey = cleanKey

            requestPermissions.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                )
            )
            Toast.makeText(this, "Requesting permissions…", Toast.LENGTH_SHORT).show()
            return
        }

        // The backend call is launched asynchronously; the stream start below does not wait for
        // its answer, and a backend failure does not cancel the stream.
        notifyBackendStartStreamAndShowWeb()
        startStreamingSafe(cleanUrl, cleanKey)
    }

    // ---------------- Core streaming logic (safe) ----------------

    private fun startPreviewIfNeeded() {
        if (::rtmpCamera.isInitialized && !rtmpCamera.isOnPreview) {
            rtmpCamera.startPreview()
        }
    }

    /**
     * Sets startInProgress, which stays true until a connect callback, a prepare or preview
     * failure, a startStream exception or stopStreaming clears it.
     */
    private fun startStreamingSafe(server: String, key: String) {
        if (streamingOrStarting) {
            Toast.makeText(this, "Already streaming (or starting)…", Toast.LENGTH_SHORT).show()
            return
        }

        startInProgress = true
        val fullUrl = "$server/$key"

        // Step 1: ensure preview started
        startPreviewIfNeeded()

        // Step 2: wait until OpenGL preview is truly ready, then prepare + start
        waitForPreviewThenStart(fullUrl = fullUrl, attempt = 1)
    }

    /**
     * Polls preview readiness by re-posting itself on the main handler, carrying the attempt count
     * forward.
     */
    private fun waitForPreviewThenStart(fullUrl: String, attempt: Int) {
        if (!::rtmpCamera.isInitialized) {
            startInProgress = false
            Toast.makeText(this, "Camera not initialized", Toast.LENGTH_LONG).show()
            return
        }

        if (rtmpCamera.isOnPreview) {
            // Step 3: prepare encoders
            val videoOk = rtmpCamera.prepareVideo(
                VIDEO_W, VIDEO_H, VIDEO_FPS, VIDEO_BITRATE, VIDEO_ROTATION, VIDEO_IFRAME_INTERVAL_SEC
            )

            val audioOk = rtmpCamera.prepareAudio()

            // If either encoder fails to prepare, the start is abandoned and the guard is cleared
            // so the user can try again.
            if (!videoOk || !audioOk) {
                startInProgress = false
                Toast.makeText(this, "Failed to prepare audio/video", Toast.LENGTH_LONG).show()
                Log.e("FireSlip", "prepare failed: videoOk=$videoOk audioOk=$audioOk")
                return
            }

            Toast.makeText(this, "Starting stream…", Toast.LENGTH_SHORT).show()

            // Step 4: delay slightly, then startStream
            mainHandler.postDelayed({
                try {
                    applyWatermarkOnce()   // ⭐ add logo here
                    rtmpCamera.startStream(fullUrl)
                } catch (e: Exception) {
                    startInProgress = false
                    Toast.makeText(this, "StartStream exception: ${e.message}", Toast.LENGTH_LONG).show()
                    Log.e("FireSlip", "startStream exception", e)
                }
            }, startDelayAfterPrepareMs)

            return
        }

        // Attempt 1 checks at once, and each retry adds 120 ms. The check at attempt 15 is the
        // last, so it gives up after 14 waits, about 1.68 s.
        if (attempt >= previewWaitRetries) {
            startInProgress = false
            Toast.makeText(this, "Preview not ready — try again", Toast.LENGTH_LONG).show()
            Log.e("FireSlip", "Preview never became ready after $previewWaitRetries retries.")
            return
        }

        // Re-asks for the preview each round in case the first request was dropped before the
        // surface existed.
        mainHandler.postDelayed({
            // Re-trigger preview, then check again
            startPreviewIfNeeded()
            waitForPreviewThenStart(fullUrl = fullUrl, attempt = attempt + 1)
        }, previewWaitIntervalMs)
    }

    /**
     * Stops only when the library reports a live stream. Exceptions are logged and not rethrown,
     * so failure and destroy paths keep going.
     */
    private fun safeStopStreamLocal() {
        try {
            if (::rtmpCamera.isInitialized && rtmpCamera.isStreaming) {
                rtmpCamera.stopStream()
            }
        } catch (e: Exception) {
            Log.e("FireSlip", "stopStream exception", e)
        }
    }

    /**
     * Ends the local stream, cancels any pending start, resets the UI, closes the embed and tells
     * the backend, in that order.
     */
    internal fun stopStreaming() {
        // Stop local streamer first
        safeStopStreamLocal()
        // Dropping queued callbacks removes any preview retry or delayed startStream, so a stop
        // during the start window cannot connect later.
        mainHandler.removeCallbacksAndMessages(null)

        isStreaming.value = false
        startInProgress = false

        Toast.makeText(this, "Stream stopped", Toast.LENGTH_SHORT).show()

        // Hide embedded WebView
        controlUrl.value = null

        // Notify backend that the session ended
        notifyBackendStopStreamOnce("User Stop")
    }

    // ---------------- API calls (start-stream / stop-stream) ----------------

    private fun notifyBackendStartStreamAndShowWeb() {
        // Uses the key saved by onStartRequested. On a 2xx reply, the JSON streamUrl becomes the
        // embed URL.
        val key = lastStreamKey.trim()
        if (key.isEmpty()) {
            Toast.makeText(this, "Missing stream key", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            // Network I/O runs on the IO dispatcher and returns a pair of status and body. Any
            // exception becomes code -1 with its message, so the UI code below never throws.
            val (code, text) = withContext(Dispatchers.IO) {
                try {
                    val url = URL("$apiBase/api/public/mobile/start-stream")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    val body = JSONObject().put("key", key).toString()
                    conn.outputStream.use { it.write(body.toByteArray()) }

                    val code = conn.responseCode
                    // A non-2xx reply reads the error stream, which can be null and leaves text
                    // null.
                    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.readText()

                    code to text
                } catch (e: Exception) {
                    -1 to (e.message ?: "Exception")
                }
            }

            // Only a 2xx reply with a body is parsed. A missing streamUrl or bad JSON falls
            // through to the failure toast below.
            if (code in 200..299 && !text.isNullOrBlank()) {
                try {
                    val json = JSONObject(text)
                    val streamUrl = json.optString("streamUrl", "")

                    if (streamUrl.isNotBlank()) {
                        // Adds embed=1 with the right separator: "page?id=1" becomes
                        // "page?id=1&embed=1", and "page" becomes "page?embed=1".
                        controlUrl.value = if (streamUrl.contains("?")) "$streamUrl&embed=1" else "$streamUrl?embed=1"
                        return@launch
                    }

                } catch (_: Exception) {
                    // ignore parse error, fallback below
                }
            }

            Toast.makeText(this@MainActivity, "StartStream failed ($code): ${text ?: "no body"}", Toast.LENGTH_LONG).show()
            Log.e("FireSlip", "start-stream failed: code=$code body=$text")
        }
    }

    /**
     * Sends at most one stop per session. The flag is set before the request is sent, so even a
     * failed stop call is not retried for this session. onStartRequested and a successful connect
     * clear the flag again.
     */
    private fun notifyBackendStopStreamOnce(reason: String) {
        val key = lastStreamKey.trim()
        if (key.isEmpty()) return

        // Prevent duplicate calls for the same session
        if (stopNotifiedForThisSession) return
        stopNotifiedForThisSession = true

        notifyBackendStopStream(key, reason)
    }

    /**
     * Posts the key to stop-stream off the main thread and reports the result in a toast whatever
     * the outcome. Only the log level depends on whether the status is 2xx.
     */
    private fun notifyBackendStopStream(key: String, reason: String) {
        lifecycleScope.launch {
            val (code, body) = withContext(Dispatchers.IO) {
                try {
                    val url = URL("$apiBase/api/public/mobile/stop-stream")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 8000
                        readTimeout = 8000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }

                    val body = JSONObject().put("key", key).toString()
                    conn.outputStream.use { it.write(body.toByteArray()) }

                    val code = conn.responseCode
                    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText()
                    // A null body becomes "no body" so the toast and log always have text.
                    code to (text ?: "no body")
                } catch (e: Exception) {
                    -1 to (e.message ?: "Exception")
                }
            }

            Toast.makeText(
                this@MainActivity,
                "StopStream ($reason) $code: $body",
                Toast.LENGTH_LONG
            ).show()

            if (code !in 200..299) {
                Log.e("FireSlip", "stop-stream failed: reason=$reason code=$code body=$body")
            } else {
                Log.d("FireSlip", "stop-stream ok: reason=$reason code=$code body=$body")
            }
        }
    }
}
