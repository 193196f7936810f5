/*
 * Checks what TvHomeSync writes into the TV provider. TvProviderStandIn is registered under
 * TvContract.AUTHORITY, so every channel, preview and watch-next row lands where rows() can read
 * it back as maps from column name to string. The first test launches MainActivity and then checks
 * one channel, previews whose intents open ExoPlayerActivity with master URLs in feed order, all
 * tied to that channel, and five watch-next rows. A second direct sync must keep all three counts.
 * The second test aims the feed at an address with no service and expects no channel and no
 * previews.
 */
package me.norderio.futuba.tv

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.norderio.futuba.tv.stubs.TvProviderStandIn
import me.norderio.futuba.tv.tv.TvHomeSync
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvHomeSyncTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var base: String

    @Before
    fun setUp() {
        base = StandIn.start()
        // The provider is registered after StandIn.start, so the sync already sees the local base
        // URL.
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    }

    private fun rows(uri: Uri): List<Map<String, String?>> =
        context.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
        }

    @Test
    fun launchPublishesFirstSectionThenReusesChannel() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 20_000
        // Unlike waitUntil, this loop stops quietly after 20 s, and the assertions below then
        // report whatever is missing.
        while (rows(TvContract.WatchNextPrograms.CONTENT_URI).size < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val channel = rows(TvContract.Channels.CONTENT_URI).single()
        assertEquals("Futuba TV", channel[TvContract.Channels.COLUMN_DISPLAY_NAME])
        val previews = rows(TvContract.PreviewPrograms.CONTENT_URI)
        val intents = previews.map { Intent.parseUri(it[TvContract.PreviewPrograms.COLUMN_INTENT_URI], Intent.URI_INTENT_SCHEME) }
        val popular = listOf(
            "a1c4e2f0b3d5968712345678abcdef01", "3b7dc9a2e4f1068b9c2d3e4f5a6b7c02", "d94f2a1b6c3e5d7f8091a2b3c4d5e603",
            "e2a85c3d7f9b1e0d2c4f6a8b0d1e2f04", "5ac8e13f9d2b4f6a7081b2c3d4e5f606", "2f6b9d4e8a1c3e5f7092a3b4c5d6e707",
        )
        // The previews follow the feed's first section in order: six IDs, each turned into its
        // master playlist URL on the local base.
        assertEquals(popular.map { "$base/hls/$it/master.m3u8" }, intents.map { it.getStringExtra("VIDEO_URL") })
        assertEquals(setOf(ExoPlayerActivity::class.java.name), intents.map { it.component?.className }.toSet())
        // Every preview points at the single channel's _ID.
        assertEquals(setOf(channel[TvContract.Channels._ID]), previews.map { it[TvContract.PreviewPrograms.COLUMN_CHANNEL_ID] }.toSet())
        // Six previews but five watch-next rows.
        assertEquals(5, rows(TvContract.WatchNextPrograms.CONTENT_URI).size)

        // A later sync reuses the channel stored by the first and updates the rows of the movies it
        // publishes again, adding none.
        runBlocking { TvHomeSync.syncOnLaunch(context, 2) }
        // A single channel row after the second sync shows that the stored channel was reused and
        // no second one was inserted.
        assertEquals(1, rows(TvContract.Channels.CONTENT_URI).size)
        assertEquals(6, rows(TvContract.PreviewPrograms.CONTENT_URI).size)
        assertEquals(5, rows(TvContract.WatchNextPrograms.CONTENT_URI).size)
    }

    @Test
    fun emptyFeedCreatesNoChannel() {
        // Points RutubeApi at a loopback port where the local service is not running, so the feed
        // comes back empty.
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, "http://127.0.0.1:9")
        try {
            runBlocking { TvHomeSync.syncOnLaunch(context, 10) }
        } finally {
            // Restores the local base URL even if the sync throws, so later tests are not left
            // pointing at the dead address.
            StandIn.start()
        }
        assertEquals(0, rows(TvContract.Channels.CONTENT_URI).size)
        assertEquals(0, rows(TvContract.PreviewPrograms.CONTENT_URI).size)
    }
}
