// Stands in for RootEncoder's RtmpCamera2 (the library isn't served here). Camera and encoders are stand-ins (there
// is no device); the RTMP publish is real: handshake, connect, createStream and publish over TCP, with no media sent.
package com.pedro.rtplibrary.rtmp

import com.pedro.rtmp.utils.ConnectCheckerRtmp
import com.pedro.rtplibrary.view.OpenGlView
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random

class RtmpCamera2(private val openGlView: OpenGlView, private val connectChecker: ConnectCheckerRtmp) {
    val glInterface: OpenGlView get() = openGlView
    var isOnPreview = false
        private set
    @Volatile var isStreaming = false
        private set
    @Volatile private var socket: Socket? = null

    // A real preview needs its surface, so it starts only while the view is attached to a window.
    fun startPreview() { isOnPreview = openGlView.isAttachedToWindow }
    fun stopPreview() { isOnPreview = false }

    /**
     * Checks only that the values are positive and ignores rotation and iFrameInterval.
     * RootEncoder, by contrast, sets up the video encoder with all of them and returns whether
     * that worked.
     */
    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int, iFrameInterval: Int) =
        width > 0 && height > 0 && fps > 0 && bitrate > 0
    /**
     * Always true, since no microphone or audio encoder is set up. In RootEncoder, the result
     * reports whether audio could be prepared.
     */
    fun prepareAudio() = true

    fun startStream(url: String) {
        val s = Socket()
        socket = s
        isStreaming = true
        thread(name = "rtmp") { stream(url, s) }
    }

    fun stopStream() {
        isStreaming = false
        socket?.close()
        socket = null
    }

    /** Publishes, then reports how it went; nothing more once stopStream has ended a start. */
    private fun stream(url: String, s: Socket) {
        connectChecker.onConnectionStartedRtmp(url)
        val failure = try {
            publish(url, s)
            null
        } catch (e: RtmpError) {
            e.message
        } catch (e: EOFException) {
            "connection closed before publishing started"
        } catch (e: Exception) {
            "connection to $url failed: $e"
        } finally {
            s.close()
        }
        val stopped = socket !== s
        if (!stopped) stopStream()
        when {
            failure == null -> connectChecker.onDisconnectRtmp()
            stopped -> {}
            failure == AUTH_ERROR -> connectChecker.onAuthErrorRtmp()
            else -> connectChecker.onConnectionFailedRtmp(failure)
        }
    }

    private class RtmpError(reason: String) : Exception(reason)

    /** Publishes [url] on [s]; once the server has started the publish, reads until the connection ends. */
    private fun publish(url: String, s: Socket) {
        val m = URL_PATTERN.matchEntire(url) ?: throw RtmpError("malformed RTMP URL: $url")
        val (user, password, host, portText, app, name) = m.destructured
        val port = portText.ifEmpty { "1935" }.toInt()
        s.connect(InetSocketAddress(host, port), 5000)
        val input = DataInputStream(s.getInputStream().buffered())
        val output = DataOutputStream(s.getOutputStream().buffered())
        // Handshake: C0 (version 3) and C1, then S0, S1 and S2 from the server, C2 echoing S1.
        output.write(3)
        output.write(ByteArray(8) + Random.nextBytes(1528))
        output.flush()
        if (input.read() != 3) throw RtmpError("handshake failed: server is not RTMP version 3")
        val s1 = ByteArray(1536).also { input.readFully(it) }
        input.readFully(ByteArray(1536))
        output.write(s1)
        // Set Chunk Size 4096, so that each command goes out in one chunk.
        send(output, 2, 1, 0, byteArrayOf(0, 0, 16, 0))
        val auth = if (user.isEmpty()) "" else "?user=$user&password=$password"
        val reader = ChunkReader(input)
        val connect = mapOf("app" to app + auth, "type" to "nonprivate", "tcUrl" to "rtmp://$host:$port/$app$auth")
        send(output, 3, 20, 0, amf("connect", 1.0, connect))
        if (reader.answer(1.0)[0] == "_error") throw RtmpError(AUTH_ERROR)
        if (user.isNotEmpty()) connectChecker.onAuthSuccessRtmp()
        send(output, 3, 20, 0, amf("createStream", 2.0, null))
        val created = reader.answer(2.0)
        val streamId = (created.getOrNull(3) as? Double)?.toInt()
            ?: throw RtmpError("createStream refused: $created")
        send(output, 4, 20, streamId, amf("publish", 0.0, null, name, "live"))
        val code = (reader.answer("onStatus").getOrNull(3) as? Map<*, *>)?.get("code")
        if (code != "NetStream.Publish.Start") throw RtmpError("publish refused: $code")
        connectChecker.onConnectionSuccessRtmp()
        try {
            while (true) reader.next()
        } catch (_: IOException) {
        }
    }

    /** One message, in one chunk of type 0 (the chunk size is larger than any message sent). */
    private fun send(out: DataOutputStream, chunkStream: Int, type: Int, streamId: Int, body: ByteArray) {
        out.write(byteArrayOf(chunkStream.toByte(), 0, 0, 0, (body.size shr 16).toByte()))
        out.writeShort(body.size)
        out.write(type)
        out.writeInt(Integer.reverseBytes(streamId))
        out.write(body)
        out.flush()
    }

    private fun amf(vararg values: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        fun string(s: String) = s.toByteArray().let { out.writeShort(it.size); out.write(it) }
        fun value(v: Any?): Unit = when (v) {
            is Double -> out.writeByte(0).also { out.writeDouble(v) }
            is String -> out.writeByte(2).also { string(v) }
            is Map<*, *> -> {
                out.writeByte(3)
                v.forEach { (k, item) -> string(k as String); value(item) }
                out.write(byteArrayOf(0, 0, 9))
            }
            else -> out.writeByte(5)
        }
        values.forEach(::value)
        return bytes.toByteArray()
    }

    /** Reads the server's chunk stream into whole messages, keeping the chunk size it sets. */
    private class ChunkReader(private val input: DataInputStream) {
        private var chunkSize = 128
        private val headers = HashMap<Int, IntArray>() // chunk stream -> length, type, extended timestamp
        private val pending = HashMap<Int, ByteArrayOutputStream>()

        /** The AMF0 values of the next command named [nameOrTransaction] (or answering that transaction). */
        fun answer(nameOrTransaction: Any): List<Any?> {
            while (true) {
                val (type, body) = next()
                if (type != 20) continue
                val values = Amf0(DataInputStream(body.inputStream())).all()
                if (values.getOrNull(0) == nameOrTransaction || values.getOrNull(1) == nameOrTransaction) return values
            }
        }

        fun next(): Pair<Int, ByteArray> {
            while (true) {
                val first = input.readUnsignedByte()
                val format = first shr 6
                val id = when (val low = first and 63) {
                    0 -> 64 + input.readUnsignedByte()
                    1 -> 64 + input.readUnsignedByte() + 256 * input.readUnsignedByte()
                    else -> low
                }
                val header = headers.getOrPut(id) { IntArray(3) }
                if (format < 3) {
                    val timestamp = read24()
                    if (format < 2) {
                        header[0] = read24()
                        header[1] = input.readUnsignedByte()
                        if (format == 0) input.readInt()
                    }
                    header[2] = if (timestamp == 0xFFFFFF) 1 else 0
                }
                if (header[2] == 1) input.readInt()
                val message = pending.getOrPut(id) { ByteArrayOutputStream() }
                val chunk = ByteArray(minOf(chunkSize, header[0] - message.size()))
                input.readFully(chunk)
                message.write(chunk)
                if (message.size() < header[0]) continue
                pending.remove(id)
                val body = message.toByteArray()
                if (header[1] == 1) chunkSize = DataInputStream(body.inputStream()).readInt()
                return header[1] to body
            }
        }

        private fun read24() = (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
    }

    private class Amf0(private val input: DataInputStream) {
        fun all(): List<Any?> = buildList { while (input.available() > 0) add(value()) }

        private fun value(): Any? = when (val marker = input.readUnsignedByte()) {
            0 -> input.readDouble()
            1 -> input.readBoolean()
            2 -> input.readUTF()
            3 -> properties()
            5, 6 -> null
            8 -> input.readInt().let { properties() }
            else -> throw EOFException("unsupported AMF0 marker $marker")
        }

        private fun properties() = buildMap {
            while (true) {
                val key = input.readUTF()
                if (key.isEmpty() && input.readUnsignedByte() == 9) return@buildMap
                put(key, value())
            }
        }
    }

    private companion object {
        const val AUTH_ERROR = "connect refused"
        val URL_PATTERN = Regex("rtmp://(?:([^:@/]+):([^@/]*)@)?([^:/@]+)(?::(\\d{1,5}))?/([^/]+)/(.+)")
    }
}
