/*
 * Calls HomeRepository and RutubeApi directly against the service that StandIn launches, with no
 * UI. It checks which home sections survive and how card fields are filled, including a card whose
 * optional fields are missing. It also checks how resolveStreamUrl treats page URLs, bare IDs,
 * direct playlists and inputs it cannot resolve, and what search and suggestions return.
 */
package me.norderio.futuba.tv

import kotlinx.coroutines.runBlocking
import me.norderio.futuba.tv.ui.home.HomeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoServiceTest {
    private lateinit var base: String

    @Before fun standIn() {
        base = StandIn.start()
    }

    @Test fun homeSectionsDropEmptyOnesAndKeepCardsWithMissingFields() = runBlocking {
        val sections = HomeRepository.loadSections()
        // Only three titles remain, so sections without items are left out of the list.
        assertEquals(listOf("Популярное", "Travel", "Live & News"), sections.map { it.title })
        assertEquals(6, sections[0].items.size)
        val first = sections[0].items[0]
        assertEquals("Горы Кавказа", first.title)
        assertEquals("Анна Петрова", first.studio)
        // Duration here is in whole seconds (12), while the player tests use milliseconds.
        assertEquals(12, first.duration)
        assertEquals("$base/hls/a1c4e2f0b3d5968712345678abcdef01/master.m3u8", first.videoUrl)
        assertEquals("$base/thumb/a1c4e2f0b3d5968712345678abcdef01.png", first.cardImageUrl)
        // For this card the background image is the same URL as the card image.
        assertEquals(first.cardImageUrl, first.backgroundImageUrl)
        val bare = sections[2].items.single { it.title == "Untitled clip" }
        assertNull(bare.studio)
        assertNull(bare.duration)
        // Missing studio and duration come back as null, but a missing description comes back as
        // an empty string.
        assertEquals("", bare.description)
    }

    @Test fun streamResolution() = runBlocking {
        val id = "3b7dc9a2e4f1068b9c2d3e4f5a6b7c02"
        val m3u8 = "$base/hls/$id/master.m3u8"
        assertEquals(m3u8, RutubeApi.resolveStreamUrl("https://rutube.ru/video/$id/"))
        // A bare ID resolves to the same master playlist as the full page URL.
        assertEquals(m3u8, RutubeApi.resolveStreamUrl(id))
        // A URL that is already a playlist is returned unchanged.
        assertEquals("$base/hls/$id/720/index.m3u8", RutubeApi.resolveStreamUrl("$base/hls/$id/720/index.m3u8"))
        // A URL that is not a video page resolves to null, and so does a video ID the service does
        // not know.
        assertNull(RutubeApi.resolveStreamUrl("https://rutube.ru/channel/"))
        assertNull(RutubeApi.resolveStreamUrl("https://rutube.ru/video/0123456789abcdef0123456789abcdef/"))
    }

    @Test fun searchResultsAndSuggestions() {
        assertEquals(listOf("Горы Кавказа", "Горы и озёра Алтая"), RutubeApi.fetchSearchResults("горы").map { it.title })
        assertTrue(RutubeApi.fetchSearchResults("nothing-like-this").isEmpty())
        // Only the first two suggestions are checked; the list may hold more.
        assertEquals(listOf("горы кавказа", "горы и озёра алтая"), RutubeApi.fetchSearchSuggestions("го").take(2))
    }
}
