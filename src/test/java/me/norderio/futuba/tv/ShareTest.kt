package me.norderio.futuba.tv

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import me.norderio.futuba.tv.share.FutubaSharePrefs
import me.norderio.futuba.tv.share.FutubaShareService
import me.norderio.futuba.tv.ui.settings.ShareSwitchListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<FutubaShareService>
    private var port = 0

    @Before
    fun setUp() {
        // Runs onCreate and then onStartCommand. The address and pairing code are read only after
        // this, once the server is up.
        service = Robolectric.buildService(FutubaShareService::class.java).create().startCommand(0, 1)
        // Only the port is kept; every request goes to the loopback address.
        port = URL(FutubaShareService.getServerAddress(app)).port
    }

    @After
    fun tearDown() {
        service.destroy()
    }

    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        // HttpURLConnection.getInputStream throws for status 400 and above, so those bodies are
        // read from errorStream. Either body must be JSON, or JSONObject throws.
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return code to JSONObject(stream.bufferedReader().readText())
    }

    @Test
    fun pairedPhoneSharesLinkIntoPlayerUntilForgotten() {
        val (pairCode, paired) = post("/pair", JSONObject().put("code", FutubaShareService.getPairingCode(app)).put("name", "Телефон"))
        assertEquals(200, pairCode)
        val token = paired.getString("token")
        assertEquals("Телефон", FutubaSharePrefs.getDevices(app).single().deviceName)
        // Only the token's SHA-256 digest is kept.
        assertTrue(FutubaSharePrefs.getDevices(app).single().tokenHash.matches(Regex("[0-9a-f]{64}")))

        // A share with a token but no url is refused with 400.
        assertEquals(400, post("/share", JSONObject().put("token", token)).first)
        val url = "https://rutube.ru/video/a1c4e2f0b3d5968712345678abcdef01/"
        assertEquals(200, post("/share", JSONObject().put("token", token).put("url", url).put("title", "Горы Кавказа")).first)
        // Queued main-looper work runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra("VIDEO_URL"))
        assertEquals("Горы Кавказа", started.getStringExtra("VIDEO_TITLE"))

        FutubaSharePrefs.removeDevice(app, paired.getString("deviceId"))
        // After the device is removed, the same token gets 401, so each share checks the token
        // against the stored devices.
        assertEquals(401, post("/share", JSONObject().put("token", token).put("url", url)).first)
    }

    @Test
    fun refusesWrongCodeUnknownTokenAndStops() {
        // Picks whichever of two codes differs from the current one, so the attempt is wrong
        // whatever code was generated.
        val wrong = if (FutubaShareService.getPairingCode(app) == "000000") "111111" else "000000"
        assertEquals(403, post("/pair", JSONObject().put("code", wrong)).first)
        assertEquals(401, post("/share", JSONObject().put("token", "nope").put("url", "https://x/")).first)
        // Any path other than /pair and /share answers 404, even with a JSON body.
        assertEquals(404, post("/other", JSONObject()).first)

        service.destroy()
        assertNull(FutubaShareService.getServerAddress(app))
        // Once the service is destroyed, both the address and the pairing code read back as null.
        assertNull(FutubaShareService.getPairingCode(app))
    }

    @Test
    fun shareSwitchStartsAndStopsService() {
        val listener = ShareSwitchListener(mutableStateOf(false), app)
        // Robolectric records startService and stopService calls instead of running them, and the
        // next lines read those records.
        listener(true)
        assertEquals(FutubaShareService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        listener(false)
        assertEquals(FutubaShareService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
