/*
 * Listens on port 8765 of every interface from one daemon thread and handles one connection at a
 * time. handle parses the request line, headers and JSON body, routes POST /pair and POST /share,
 * and writes a JSON reply with Connection: close. Pairing checks this instance's six-digit code
 * and saves a new device holding only the hash of a fresh token. Sharing looks the device up by
 * that hash and starts the player on the main thread. The static running field lets the companion
 * functions report the address and code only while a socket is bound.
 */
package me.norderio.futuba.tv.share

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import me.norderio.futuba.tv.ExoPlayerActivity
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID

/**
 * Small HTTP server a phone talks to while sharing is on: POST /pair trades the pairing code shown
 * on the TV for a device token, POST /share with that token opens a video link in the player.
 */
class FutubaShareService : Service() {

    /**
     * Each service instance draws a new code, zero-padded so 42 becomes 000042; after a restart an
     * earlier code no longer pairs.
     */
    private val pairingCode = "%06d".format(SecureRandom().nextInt(1_000_000))
    private val mainHandler = Handler(Looper.getMainLooper())
    private var server: ServerSocket? = null

    override fun onCreate() {
        super.onCreate()
        val socket = try {
            ServerSocket().apply {
                reuseAddress = true
                // Binds the wildcard address so other devices on the network can reach it;
                // reuseAddress lets a restart bind again while an old socket lingers.
                bind(InetSocketAddress(PORT))
            }
        } catch (e: IOException) {
            // The port is taken: the screen shows the server as stopped.
            Log.w(TAG, "cannot listen on $PORT", e)
            return
        }
        server = socket
        // Set only after a successful bind, so a failed start leaves getServerAddress and
        // getPairingCode returning null.
        running = this
        Thread({ serve(socket) }, "futuba-share").apply { isDaemon = true }.start()
    }

    override fun onDestroy() {
        // Compared by identity so that a newer instance that has already registered is not
        // cleared.
        if (running === this) running = null
        // Closing the socket makes accept throw, which ends serve.
        server?.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // One request per connection, handled in turn; closing the socket ends the loop.
    private fun serve(socket: ServerSocket) {
        while (true) {
            val client = try { socket.accept() } catch (e: IOException) { return }
            try {
                client.use { handle(it) }
            } catch (e: Exception) {
                Log.w(TAG, "request failed", e)
            }
        }
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream().buffered()
        val requestLine = readLine(input).split(" ")
        var length = 0
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            val name = line.substringBefore(':').trim()
            if (name.equals("Content-Length", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
        }
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        // A body that is not JSON becomes an empty object, so pair and share see empty fields.
        val request = runCatching { JSONObject(String(body, 0, read, Charsets.UTF_8)) }.getOrDefault(JSONObject())
        val (status, answer) = when {
            // Any method other than POST is answered with 404, whatever the path.
            requestLine.getOrNull(0) != "POST" -> 404 to error("not found")
            requestLine.getOrNull(1) == "/pair" -> pair(request)
            requestLine.getOrNull(1) == "/share" -> share(request)
            else -> 404 to error("not found")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            else -> "Not Found"
        }
        val head = "HTTP/1.1 $status $reason\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        client.getOutputStream().apply {
            // The head is sent in ISO-8859-1 and the body in UTF-8; Content-Length counts the
            // UTF-8 bytes, not the characters.
            write(head.toByteArray(Charsets.ISO_8859_1))
            write(bytes)
            flush()
        }
    }

    private fun pair(request: JSONObject): Pair<Int, JSONObject> {
        if (request.optString("code") != pairingCode) return 403 to error("wrong code")
        // Only the hash is stored; the plain token leaves in this reply and is not kept.
        val token = FutubaSharePrefs.generateToken()
        val now = System.currentTimeMillis()
        val device = Device(
            deviceId = UUID.randomUUID().toString(),
            deviceName = request.optString("name"),
            tokenHash = FutubaSharePrefs.hashToken(token),
            createdAt = now,
            lastSeen = now,
        )
        FutubaSharePrefs.addDevice(this, device)
        return 200 to JSONObject().put("token", token).put("deviceId", device.deviceId)
    }

    private fun share(request: JSONObject): Pair<Int, JSONObject> {
        val device = FutubaSharePrefs.findDeviceByToken(this, FutubaSharePrefs.hashToken(request.optString("token")))
            ?: return 401 to error("unknown token")
        val url = request.optString("url")
        if (url.isEmpty()) return 400 to error("missing url")
        FutubaSharePrefs.updateLastSeen(this, device.deviceId)
        val intent = Intent(this, ExoPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", url)
            putExtra("VIDEO_TITLE", request.optString("title"))
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Posted to the main thread, and NEW_TASK is needed because a service has no task of its
        // own to start an activity in.
        mainHandler.post { startActivity(intent) }
        return 200 to JSONObject().put("ok", true)
    }

    private fun error(message: String) = JSONObject().put("error", message)

    // Reads one header line (ASCII), without its CR LF.
    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // End of stream also ends the line, so a truncated request yields an empty line and
            // ends header parsing.
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString("ISO-8859-1")
    }

    companion object {
        private const val TAG = "FutubaShareService"
        private const val PORT = 8765

        @Volatile
        private var running: FutubaShareService? = null

        fun start(context: Context) {
            context.startService(Intent(context, FutubaShareService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FutubaShareService::class.java))
        }

        fun getServerAddress(context: Context): String? {
            if (running == null) return null
            val address = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress ?: "127.0.0.1"
            return "http://$address:$PORT"
        }

        fun getPairingCode(context: Context): String? = running?.pairingCode
    }
}
