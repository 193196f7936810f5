/*
 * Robolectric tests of the leanback screens: BrowseActivity, SearchActivity, DetailsActivity and
 * the error screen, each run against StandIn. Cards and actions are clicked by calling the
 * fragments' listeners directly. startedPlayer waits for the next started activity, checks that it
 * is ExoPlayerActivity and returns its VIDEO_URL. To force failures, some tests point
 * RutubeApi.BASE_URL_PROPERTY at htmlPageServer or at a missing path, then call StandIn.start()
 * again before going on.
 */
package me.norderio.futuba.tv

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LeanbackTest {
    private lateinit var base: String
    private val kavkaz = "a1c4e2f0b3d5968712345678abcdef01" // "Горы Кавказа", Анна Петрова

    @Before fun setUp() {
        base = StandIn.start()
    }

    /**
     * Assumes every row is a ListRow; any other row type fails the cast.
     */
    private fun headers(rows: ObjectAdapter) = (0 until rows.size()).map { (rows.get(it) as ListRow).headerItem.name }

    private fun startedPlayer(activity: Activity): String? {
        // Some clicks start the player only after a lookup finishes, hence the wait;
        // nextStartedActivity then consumes the intent.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra("VIDEO_URL")
    }

    @Test fun browseShowsMyRowAndFeedRowsPlaysMoviesAndOpensDownloadsAndSearch() {
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        // Four rows: the "Мое" row plus three feed rows, as the next line checks.
        waitUntil { fragment.adapter.size() == 4 }
        assertEquals(listOf("Мое", "Популярное", "Travel", "Live & News"), headers(fragment.adapter))
        waitUntil { BackgroundManager.getInstance(activity).drawable is GradientDrawable }

        val my = fragment.adapter.get(0) as ListRow
        // The first item of the "Мое" row opens DownloadsActivity.
        fragment.onItemViewClickedListener.onItemClicked(null, my.adapter.get(0), null, my)
        assertEquals(DownloadsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val popular = fragment.adapter.get(1) as ListRow
        val first = popular.adapter.get(0) as Movie
        assertEquals("Горы Кавказа", first.title)
        fragment.onItemViewClickedListener.onItemClicked(null, first, null, popular)
        // A feed movie plays from its HLS master playlist.
        assertEquals("$base/hls/$kavkaz/master.m3u8", startedPlayer(activity))

        // A page URL is resolved through the play options.
        fragment.onItemViewClickedListener.onItemClicked(null, Movie(videoUrl = "$base/video/$kavkaz/"), null, popular)
        assertEquals("$base/hls/$kavkaz/master.m3u8", startedPlayer(activity))

        // The title orb in the browse header starts SearchActivity.
        activity.requireViewById<View>(androidx.leanback.R.id.title_orb).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun browseMovieWithoutIdOrStreamGivesToast() {
        val controller = Robolectric.buildActivity(BrowseActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment
        waitUntil { fragment.adapter.size() == 4 }
        val row = fragment.adapter.get(1) as ListRow

        // A URL without a video id fails at once with a toast; the next, well-formed id is not
        // found by the lookup, so its toast comes only after a wait.
        fragment.onItemViewClickedListener.onItemClicked(null, Movie(videoUrl = "$base/channel/1/"), null, row)
        assertEquals("Ошибка: не удалось определить ID видео", ShadowToast.getTextOfLatestToast())
        fragment.onItemViewClickedListener.onItemClicked(null, Movie(videoUrl = "$base/video/${"f".repeat(32)}/"), null, row)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка: поток не найден" }
        // Neither failure started the player.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Play options that are not JSON (an error page) give the same toast.
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, htmlPageServer)
        // The toast count, not the text, marks a new toast here, because the expected text is the
        // same as the previous toast's.
        val shown = ShadowToast.shownToastCount()
        fragment.onItemViewClickedListener.onItemClicked(null, Movie(videoUrl = "$base/video/$kavkaz/"), null, row)
        waitUntil { ShadowToast.shownToastCount() > shown }
        // Restarted before the assertions, so the steps after them run against StandIn again.
        StandIn.start()
        assertEquals("Ошибка: поток не найден", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Leaving the screen before a selected card's background update is due drops the update.
        fragment.onItemViewSelectedListener.onItemSelected(null, row.adapter.get(0), null, row)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test fun feedFailureShowsErrorScreenThatDismisses() {
        // A base URL under a missing path makes the feed load fail.
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, "$base/missing")
        val activity = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        waitUntil { fm.fragments.any { it is ErrorFragment } }
        StandIn.start()
        val error = fm.fragments.first { it is ErrorFragment } as ErrorFragment
        assertEquals("Произошла ошибка", error.message)

        // Clicking the error screen's button removes the fragment once the main looper runs.
        error.requireView().requireViewById<View>(androidx.leanback.R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fm.fragments.none { it is ErrorFragment })
    }

    @Test fun searchShowsSuggestionsThenResultsAndPlaysResult() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // lets speech recognition auto-start
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as FutubaSearchFragment
        val rows = fragment.getResultsAdapter()

        // With submit false the query is not run as a search; it only brings up the suggestions
        // row.
        fragment.setSearchQuery("горы", false)
        waitUntil { rows.size() == 1 }
        val suggestions = rows.get(0) as ListRow
        assertEquals("Подсказки", suggestions.headerItem.name)
        assertEquals(SuggestionCard("горы кавказа"), suggestions.adapter.get(0))

        val click = fragment.rowsSupportFragment.onItemViewClickedListener
        // Clicking a suggestion runs it as a search, which replaces the suggestions with a single
        // results row.
        click.onItemClicked(null, suggestions.adapter.get(0), null, suggestions)
        waitUntil { headers(rows) == listOf("Результаты поиска") }
        val results = rows.get(0) as ListRow
        // Exactly one movie matches.
        assertEquals(listOf("Горы Кавказа"), (0 until results.adapter.size()).map { (results.adapter.get(it) as Movie).title })

        click.onItemClicked(null, results.adapter.get(0), null, results)
        assertEquals("$base/hls/$kavkaz/master.m3u8", startedPlayer(activity))

        // Play options that are not JSON (an error page) give a toast.
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, htmlPageServer)
        click.onItemClicked(null, Movie(videoUrl = "$base/video/$kavkaz/"), null, results)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка: поток не найден" }
        StandIn.start()
    }

    @Test fun detailsRefreshesFromPlayOptionsAddsRecommendationsAndPlays() {
        // Starts with the title "?" and a page URL, so the shown title, description and studio can
        // only come from the play options.
        val intent = Intent(ApplicationProvider.getApplicationContext(), DetailsActivity::class.java)
            .putExtra("Movie", Movie(title = "?", videoUrl = "$base/video/$kavkaz/"))
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.details_fragment) as VideoDetailsFragment
        val rows = fragment.adapter as ArrayObjectAdapter
        // Two rows: the details overview and the recommendations.
        waitUntil { rows.size() == 2 }

        val details = rows.get(0) as DetailsOverviewRow
        val movie = details.item as Movie
        assertEquals(listOf("Горы Кавказа", "Прогулка по горным долинам Кавказа.", "Анна Петрова"),
            listOf(movie.title, movie.description, movie.studio))
        val recommendations = rows.get(1) as ListRow
        assertEquals("РЕКОМЕНДАЦИИ", recommendations.headerItem.name)
        assertEquals("Горы и озёра Алтая", (recommendations.adapter.get(0) as Movie).title)

        val presenter = rows.presenterSelector.getPresenter(details) as FullWidthDetailsOverviewRowPresenter
        // The first action of the details row is play.
        val play = details.actionsAdapter.get(0) as Action

        // Moving focus onto the recommendations leaves the movie and the row as they are.
        fragment.setSelectedPosition(1)
        // Gives any update triggered by focus a second to run before checking that the row is
        // still the same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(recommendations, rows.get(1))
        presenter.onActionClickedListener.onActionClicked(play)
        assertEquals("$base/hls/$kavkaz/master.m3u8", startedPlayer(activity))

        // Clicking one makes it the movie shown and played, with its own recommendations.
        fragment.onItemViewClickedListener.onItemClicked(null, recommendations.adapter.get(0), null, recommendations)
        // !== checks that a new recommendations row replaced the old one.
        waitUntil { rows.size() == 2 && rows.get(1) !== recommendations }
        val picked = details.item as Movie
        assertEquals(listOf("Горы и озёра Алтая", "Aerial views of Altai lakes."), listOf(picked.title, picked.description))
        // The picked movie's recommendations list the previous movie first.
        assertEquals("Горы Кавказа", ((rows.get(1) as ListRow).adapter.get(0) as Movie).title)
        presenter.onActionClickedListener.onActionClicked(play)
        // Play follows the picked movie, through the same details row whose item changed.
        assertEquals("$base/hls/3b7dc9a2e4f1068b9c2d3e4f5a6b7c02/master.m3u8", startedPlayer(activity))

        // Play options that are not JSON (an error page) give a toast.
        System.setProperty(RutubeApi.BASE_URL_PROPERTY, htmlPageServer)
        presenter.onActionClickedListener.onActionClicked(play)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка: поток не найден" }
        StandIn.start()
    }

    @Test fun detailsWithoutMovieOpensMainActivity() {
        val activity = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        // Without a "Movie" extra, the details screen starts MainActivity instead.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
