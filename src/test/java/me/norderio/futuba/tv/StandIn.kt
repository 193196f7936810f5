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
