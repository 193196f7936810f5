package me.norderio.futuba.tv

/**
 * Starts the stand-in video service (stubs/video_service.py) once per test JVM and points
 * RutubeApi at it.
 */
object StandIn {
    val baseUrl: String by lazy {
        val process = ProcessBuilder("python3", "stubs/video_service.py").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().removePrefix("READY ").trim()
    }

    fun start(): String {
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }
}

/**
 * A server on 127.0.0.1 that answers every request with 200 and an HTML error page: a body that is
 * not JSON, where the service's API answers JSON.
 */
val htmlPageServer: String by lazy {
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val body = "<html><body>Ошибка сервера</body></html>".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    "http://127.0.0.1:${server.address.port}"
}

/**
 * FileProvider caches its roots per authority for the whole JVM, while Robolectric gives each test
 * a new files dir: forget the cached roots before a test shares a file.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper (and lets background threads work) until the condition holds, 15 s at most. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Waits until the player plays, and checks that it met no error on the way. */
fun waitPlaying(player: androidx.media3.common.Player): androidx.media3.common.Player {
    waitUntil { player.isPlaying || player.playerError != null }
    org.junit.Assert.assertNull(player.playerError)
    return player
}
