/*
 * Runs the search screen. It adds the filters fragment once and feeds the view model's video and
 * collection paging data into two presenters that have no view. It also reports one combined
 * refresh state back to the view model. The presenters hold the loaded pages, so results are read
 * through their snapshots.
 */
package tv.vhx.search

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.lists.Listable
import tv.vhx.search.filter.SearchFiltersFragment

/** The launcher: the search screen, which hosts the filters screen and presents the result pages. */
class SearchActivity : FragmentActivity() {
    internal val viewModel by lazy { ViewModelProvider(this)[SearchViewModel::class.java] }
    internal val videoPresenter = ListablePresenter()
    internal val collectionPresenter = ListablePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Skipped on restore, because the fragment manager then brings back the tagged
            // fragment itself.
            supportFragmentManager.beginTransaction().add(SearchFiltersFragment(), "filters").commitNow()
        }
        // collectLatest drops the previous PagingData when a new one arrives, so each presenter
        // holds only the latest search.
        lifecycleScope.launch { viewModel.videoPagingData.collectLatest(videoPresenter::collectFrom) }
        lifecycleScope.launch { viewModel.collectionPagingData.collectLatest(collectionPresenter::collectFrom) }
        // combine waits until both presenters have a state. If videos are refreshing, that Loading
        // is passed on; otherwise the collections' refresh state is passed. For example, videos
        // NotLoading with collections Error gives Error.
        lifecycleScope.launch {
            // The results load while either list refreshes
            combine(
                videoPresenter.loadStateFlow.filterNotNull(),
                collectionPresenter.loadStateFlow.filterNotNull()
            ) { video, collection -> video.refresh as? LoadState.Loading ?: collection.refresh }
                .collect(viewModel::notifyLoadStateChange)
        }
    }

    /** Holds the pages without a view: the smallest presenter that paging offers. */
    internal class ListablePresenter : PagingDataPresenter<Listable>() {
        /**
         * Events are ignored, but the presenter still tracks its items for snapshot().
         */
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<Listable>) {}
    }
}
