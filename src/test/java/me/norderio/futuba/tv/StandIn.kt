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
