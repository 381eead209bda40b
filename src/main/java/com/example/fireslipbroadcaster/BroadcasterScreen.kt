/*
 * Draws the broadcaster's only screen. The caller's camera preview view fills the top, an optional
 * embedded web page covers it, and two text fields and one toggle button sit below. The screen
 * itself holds only the typed server and key. Whether a stream runs, which page to embed, and what
 * Start, Stop and Close do all come from the caller, so the button's label and action follow the
 * isStreaming value passed in.
 */
package com.example.fireslipbroadcaster

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pedro.rtplibrary.view.OpenGlView

@Composable
fun BroadcasterScreen(
    isStreaming: Boolean,
    openGlView: OpenGlView,
    controlUrl: String?,
    onStart: (String, String) -> Unit,
    onStop: () -> Unit,
    onCloseEmbed: () -> Unit,
) {
    // Kept with remember, so the typed text is lost if the activity is recreated. It reaches
    // onStart exactly as typed, untrimmed, and any check of it is left to the caller.
    var server by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        // weight(1f) gives the preview whatever height the two fields and the button leave free.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Camera preview
            AndroidView(factory = { openGlView }, modifier = Modifier.fillMaxSize())

            // Embedded control page over the preview; the controls below stay reachable
            if (controlUrl != null) {
                Column(Modifier.fillMaxSize()) {
                    // The WebView is created when controlUrl turns non-null and leaves composition
                    // when it turns null. Loading in update rather than in factory means a changed
                    // URL reloads the same view.
                    AndroidView(factory = { WebView(it) }, Modifier.fillMaxWidth().weight(1f), update = { it.loadUrl(controlUrl) })
                    Button(onClick = onCloseEmbed, modifier = Modifier.fillMaxWidth()) { Text("Close") }
                }
            }
        }
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("RTMP server") }, singleLine = true)
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Stream key") }, singleLine = true)
        Button(onClick = { if (isStreaming) onStop() else onStart(server, key) }, modifier = Modifier.fillMaxWidth()) {
            Text(if (isStreaming) "Stop" else "Start")
        }
    }
}
