/*
 * Robolectric tests that start the launcher activity against a local HTTP server from
 * SiteApiServer and drive its SearchViewModel. They cover loading filters, search results and
 * analytics, recent searches, the clear-query and filters-button rules, load errors, and paging
 * filter options. The server starts once per class, and its address goes into the system property
 * that BrandInteractor reads; one test swaps it for an unreachable address and restores it.
 * Helpers read the screen state, idle the main looper while waiting and count analytics log lines.
 */
package tv.vhx.search

import android.app.Activity
import android.os.Looper
import androidx.paging.LoadState
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.SiteApiServer
import tv.vhx.VHXApplication
import tv.vhx.lists.Listable
import tv.vhx.search.filter.SearchFiltersFragment

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    /** Starts the app as its launcher does, with the stand-in site API serving it. */
    private fun launch(): SearchActivity {
        val app = RuntimeEnvironment.getApplication()
        // Resolving the launch intent tests the manifest too: the cast below holds only while the
        // launcher is SearchActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() runs the activity through creation to resume, so onCreate has already added the
        // filters fragment and started collecting.
        return Robolectric.buildActivity(activityClass, intent).setup().get() as SearchActivity
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Gives up after ten seconds, failing with "timed out" instead of hanging the run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on the main looper, then sleeps, so results coming from other
            // threads get posted and handled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private val SearchViewModel.screen get() = _searchScreenState.value
    /**
     * Blocks the test thread until filterScreenState emits, then takes that first value.
     */
    private val SearchViewModel.filters get() = runBlocking { filterScreenState.first() }
    /**
     * Fails with a cast error if a presenter holds anything but items, such as a header.
     */
    private fun SearchActivity.ListablePresenter.titles() = snapshot().items.map { (it as Listable.Item).item.title }
    /**
     * Reported events are checked by counting the AnalyticsClient log lines that contain the text.
     */
    private fun analytics(text: String) = ShadowLog.getLogsForTag("AnalyticsClient").count { text in it.msg }

    @Test
    fun startsWithTheFiltersScreenSharingItsViewModel() {
        val activity = launch()
        // Found by the tag SearchActivity adds it under.
        val fragment = activity.supportFragmentManager.findFragmentByTag("filters") as SearchFiltersFragment

        // Same instance, because the fragment takes its view model from the activity.
        assertSame(activity.viewModel, fragment.viewModel)
        waitUntil { activity.viewModel.filters.searchFilters.isNotEmpty() }
        // The filters arrive in the order the server lists them.
        assertEquals(listOf(genre, SearchFilter(2, "Year")), activity.viewModel.filters.searchFilters)
        assertFalse(activity.viewModel.filters.isLoadingFilters)
    }

    @Test
    fun searchPresentsTheMatchesStoresTheQueryAndReportsItOnce() {
        val activity = launch()
        val viewModel = activity.viewModel
        viewModel.search("cats")

        // resultsCount 3 is the two videos plus the one collection matching "cats", as the
        // assertions below list.
        waitUntil { viewModel.screen.isSearchActive && viewModel.filters.run { !isLoadingItems && resultsCount == 3 } }
        with(viewModel.screen) {
            assertEquals("cats", query)
            assertTrue(showTabsAndCancel)
            assertFalse(showEmptySearchView || showSuggestions)
            // The suggestions already hold the query just made.
            assertEquals(listOf("cats"), searchSuggestions)
        }
        assertEquals(listOf("cats"), RecentSearch.getRecentSearches())
        assertEquals(listOf("Cats at Home", "Cats in Space"), activity.videoPresenter.titles())
        assertEquals(listOf("Cats Collection"), activity.collectionPresenter.titles())
        // The Search event is logged once, with a result count of 3 across both lists.
        assertEquals(1, analytics("query=cats, queryType=UserInput, resultCount=3"))

        // Finished states after the event, and the same query again, report nothing more
        viewModel.notifyLoadStateChange(LoadState.NotLoading(false))
        viewModel.search("cats")
        // Lets any posted work run before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, analytics("Search("))
        assertEquals(1, analytics("searchPerformed(query=cats)"))

        // A blank query clears the search: the suggestions come back
        viewModel.search(" ")
        // The blank query ends in empty result lists, and the screen shows an empty query instead
        // of the " " passed in.
        waitUntil { activity.videoPresenter.snapshot().isEmpty() }
        assertEquals("", viewModel.screen.query)
        assertTrue(viewModel.screen.showSuggestions && !viewModel.screen.showTabsAndCancel)
    }

    @Test
    fun recentSearchesAreSuggestedUntilDeleted() {
        // On a first launch there are no stored searches, so the empty search view shows instead
        // of suggestions.
        assertTrue(launch().viewModel.screen.run { showEmptySearchView && !showSuggestions })

        // addRecentSearch returns true only when the stored list changed.
        assertTrue(RecentSearch.addRecentSearch("dogs"))
        assertTrue(RecentSearch.addRecentSearch("cats"))
        // "cats" is already first, so nothing is stored and false is returned.
        assertFalse(RecentSearch.addRecentSearch("cats"))
        // A new launch reads the stored searches newest first: cats, then dogs.
        val viewModel = launch().viewModel
        assertEquals(listOf("cats", "dogs"), viewModel.screen.searchSuggestions)
        assertTrue(viewModel.screen.run { showSuggestions && !showEmptySearchView })

        viewModel.deleteRecentSearch("cats")
        // hasRecentSearches stays true because "dogs" remains.
        waitUntil { viewModel.screen.run { searchSuggestions == listOf("dogs") && hasRecentSearches } }
        // A fresh launch proves that the deletion reached SharedPreferences.
        assertEquals(listOf("dogs"), launch().viewModel.screen.searchSuggestions)
    }

    @Test
    fun clearQueryKeepsTheTabsOnlyWithFiltersApplied() {
        val viewModel = launch().viewModel
        viewModel.search("cats")
        waitUntil { viewModel.screen.isSearchActive }
        // With no filter selected, clearing the query returns to the suggestions and hides the
        // tabs.
        viewModel.clearQuery()
        assertTrue(viewModel.screen.run { query.isEmpty() && !showTabsAndCancel && showSuggestions })

        // With one option selected, the tabs stay after the query is cleared, since the results
        // then come from the filter alone.
        viewModel.onFilterOptionClicked(genre, comedy)
        viewModel.clearQuery()
        assertTrue(viewModel.screen.run { showTabsAndCancel && !showSuggestions && !showEmptySearchView })
    }

    @Test
    fun filtersButtonFollowsTheSiteSetting() {
        // The setting is unset here, and hasSearchFilters reads a missing value as false.
        assertFalse(launch().viewModel.screen.showFiltersButton)
        val settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences(VHXApplication.SITE_SETTINGS, 0)
        settings.edit().putBoolean(VHXApplication.HAS_SEARCH_FILTERS, true).commit()
        // A new launch picks up the changed setting.
        val viewModel = launch().viewModel
        assertTrue(viewModel.screen.showFiltersButton)

        settings.edit().putBoolean(VHXApplication.HAS_SEARCH_FILTERS, false).commit()
        // checkIfHasFilters reads the setting again, and the button hides once its result is
        // applied.
        viewModel.checkIfHasFilters()
        waitUntil { !viewModel.screen.showFiltersButton }
    }

    @Test
    fun anUnreachableSiteSetsTheFiltersLoadError() {
        // Points the client at an address where no server answers, so the filter request fails.
        System.setProperty(URL, "http://127.0.0.1:1/")
        try {
            val viewModel = launch().viewModel
            // The failure shows up as filtersLoadError, and loading stops.
            waitUntil { viewModel.filters.filtersLoadError != null }
            assertFalse(viewModel.filters.isLoadingFilters)
        } finally {
            // Restores the server address so later tests still reach it; BrandInteractor builds a
            // new client whenever the URL differs.
            System.setProperty(URL, "http://127.0.0.1:${server.address.port}/")
        }
    }

    @Test
    fun filterOptionsArePagedWithOneFlowPerFilterUntilCleared() {
        val viewModel = launch().viewModel
        val flow = viewModel.getFilterOptionsPagingDataFlow(genre)
        // A second request for the same filter returns the cached flow.
        assertSame(flow, viewModel.getFilterOptionsPagingDataFlow(genre))

        // Has no view; it only holds the loaded option pages.
        val presenter = object : PagingDataPresenter<SearchFilterOption>() {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<SearchFilterOption>) {}
        }
        // Collected on MainScope, so the main-looper idling in waitUntil drives it.
        val job = MainScope().launch { flow.collectLatest(presenter::collectFrom) }
        // The first load is one server page of PAGE_SIZE options.
        waitUntil { presenter.size == SiteApiServer.PAGE_SIZE }
        presenter[presenter.size - 1] // Reading near the end asks for the next page
        // The second page adds the one remaining option: 3 + 1 = 4.
        waitUntil { presenter.size == 4 }
        assertEquals(listOf("Comedy", "Drama", "Documentary", "Animation"), presenter.snapshot().map { it!!.title })
        // Collection is cancelled before the cache is cleared.
        job.cancel()

        viewModel.clearFilterOptionsPagingDataMap()
        // After clearing, the same filter gets a new flow.
        assertFalse(flow === viewModel.getFilterOptionsPagingDataFlow(genre))
    }

    @Test
    fun filterOptionsNarrowTheResultsUntilTheLastIsRemoved() {
        val activity = launch()
        val viewModel = activity.viewModel
        // Genre: Comedy and Year: 2024 make two selected options across two filters.
        viewModel.onFilterOptionClicked(genre, comedy)
        viewModel.onFilterOptionClicked(SearchFilter(2, "Year"), SearchFilterOption(22, "2024"))
        assertEquals(2, viewModel.screen.selectedFiltersCount)
        // Selections are kept per filter.
        assertEquals(setOf(comedy), viewModel.getSelectedFiltersOptions(genre))
        // The server returns only entries that hold every selected option id: here one video and
        // no collection.
        waitUntil { activity.videoPresenter.titles() == listOf("The Cat Cafe") }
        assertTrue(activity.collectionPresenter.snapshot().isEmpty())

        // Clicking a selected option again deselects it, widening the results to Comedy alone.
        viewModel.onFilterOptionClicked(SearchFilter(2, "Year"), SearchFilterOption(22, "2024"))
        waitUntil {
            activity.collectionPresenter.titles() == listOf("Cats Collection") &&
                activity.videoPresenter.titles() == listOf("The Cat Cafe", "Dogs Day Out")
        }

        // Removing the last option empties the selection and the video list.
        viewModel.onFilterOptionClicked(genre, comedy)
        assertEquals(0, viewModel.screen.selectedFiltersCount)
        assertTrue(viewModel.filters.selectedFilters.isEmpty())
        waitUntil { activity.videoPresenter.snapshot().isEmpty() }
    }

    companion object {
        private const val URL = "tv.vhx.siteApiUrl"
        private val genre = SearchFilter(1, "Genre")
        private val comedy = SearchFilterOption(11, "Comedy")
        private lateinit var server: HttpServer

        /**
         * Runs once for the class. Port 0 lets the system pick a free port, and the chosen port
         * goes into the property BrandInteractor reads.
         */
        @BeforeClass @JvmStatic
        fun startSite() {
            server = SiteApiServer.start()
            System.setProperty(URL, "http://127.0.0.1:${server.address.port}/")
        }

        /**
         * stop(0) closes the server without waiting for open exchanges to finish.
         */
        @AfterClass @JvmStatic
        fun stopSite() = server.stop(0)
    }
}
