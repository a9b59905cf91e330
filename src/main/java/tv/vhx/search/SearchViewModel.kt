/*
 * Runs the search screen: it keeps one state flow for the search screen and one for the filters
 * screen, and passes the query and selected filters to two paging source factories, one for videos
 * and one for collections, whose Pagers supply the result lists. Paging load-state changes come
 * back through notifyLoadStateChange, which updates the result count and, once loading ends, sends
 * one search-latency analytics event timed from the last query or filter update. The filter list
 * is fetched with Rx in loadFilters, and each filter's options are paged through a Pager that is
 * cached per filter.
 */
package tv.vhx.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxQueryType
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable
import tv.vhx.search.filter.SearchFilterOptionsPagingSource
import tv.vhx.search.deleteRecentSearch as deleteStoredRecentSearch
import tv.vhx.search.search as storeSearch

internal class SearchViewModel : ViewModel() {

    /**
     * resultsCount stays -1 until notifyLoadStateChange first stores the sum of both sources'
     * counts.
     */
    data class FiltersScreenState(
        val isLoadingFilters: Boolean = false,
        val isLoadingItems: Boolean = false,
        val searchFilters: List<SearchFilter> = listOf(),
        val selectedFilters: Map<SearchFilter, Set<SearchFilterOption>> = mapOf(),
        val resultsCount: Int = -1,
        val filtersLoadError: Throwable? = null
    )

    data class SearchScreenState(
        val query: String = emptyString,
        val showTabsAndCancel: Boolean = false,
        val showFiltersButton: Boolean = false,
        val showEmptySearchView: Boolean = true,
        val showSuggestions: Boolean = false,
        val searchSuggestions: List<String> = listOf(),
        val selectedFiltersCount: Int = 0,
        val isSearchActive: Boolean = false,
        val isRecentSearchesEmpty: Boolean = false,
        val hasRecentSearches: Boolean = false,
    )

    /**
     * Time when the current query or filter update started; onSearchFinished reads it and sets it
     * back to null, so each started load yields at most one analytics event.
     */
    private var startedLoadingTime: Long? = null
    /**
     * Shared by query and filter updates: each new update cancels the previous job before
     * launching its own.
     */
    private var debounceFiltersJob: Job? = null
    private var filtersLoadStateUpdateJob: Job? = null
    private val compositeDisposable = CompositeDisposable()

    // Paging
    private val videoDataSourceFactory: SearchDataSource.Factory =
        SearchDataSource.Factory(isVideoPagingSource = true)
    private val collectionDataSourceFactory: SearchDataSource.Factory =
        SearchDataSource.Factory(isVideoPagingSource = false)
    /**
     * Both result Pagers use this config, 50 items per page.
     */
    private val itemsPagingConfig = PagingConfig(pageSize = 50, enablePlaceholders = false)
    private val filterOptionsPagingConfig =
        PagingConfig(pageSize = 0, prefetchDistance = 20, enablePlaceholders = false)
    /**
     * One cached flow per filter, so repeated calls for the same filter share paged data until
     * clearFilterOptionsPagingDataMap empties the map.
     */
    private val filterOptionsPagingDataMap = hashMapOf<SearchFilter, Flow<PagingData<SearchFilterOption>>>()

    // States
    private val _filterScreenState: MutableStateFlow<FiltersScreenState> = MutableStateFlow(
        FiltersScreenState()
    )
    val filterScreenState: Flow<FiltersScreenState> = _filterScreenState
    internal val _searchScreenState: MutableStateFlow<SearchScreenState> = MutableStateFlow(
        SearchScreenState()
    )
    val searchScreenState: Flow<SearchScreenState> = _searchScreenState
    /**
     * MutableStateFlow.update applies the block with compare-and-set and may rerun it if another
     * thread changed the value meanwhile, so the block should have no side effects.
     */
    internal fun updateSearchScreenState(block: (SearchScreenState) -> SearchScreenState) {
        _searchScreenState.update(block)
    }
    private fun updateFilterScreenState(block: (FiltersScreenState) -> FiltersScreenState) {
        filtersLoadStateUpdateJob?.cancel()
        val previousState = _filterScreenState.value
        val newState = block(_filterScreenState.value)
        // A change of the loading flag is posted from a coroutine rather than set at once; any
        // other update made before that coroutine runs cancels it first, so only the latest
        // state is published.
        if (previousState.isLoadingFilters != newState.isLoadingFilters) {
            // Changes of the filters loading flag are applied from a coroutine
            filtersLoadStateUpdateJob = viewModelScope.launch {
                _filterScreenState.value = newState
            }
        } else {
            _filterScreenState.value = newState
        }
    }

    /**
     * Synchronized on the view model, so the timer reset and job swap cannot interleave with
     * updateDataSourcesQuery or onSearchFinished.
     */
    @Synchronized
    private fun updateDataSourcesSearchFilters(
        selectedFilters: Map<SearchFilter, Set<SearchFilterOption>>
    ) {
        // The timer starts for every filter change, including clearing all filters.
        startedLoadingTime = System.currentTimeMillis()
        debounceFiltersJob?.cancel()
        debounceFiltersJob = viewModelScope.launch {
            videoDataSourceFactory.updateSearchFilters(selectedFilters)
            collectionDataSourceFactory.updateSearchFilters(selectedFilters)
        }
    }

    @Synchronized
    internal fun updateDataSourcesQuery(query: String) {
        // A blank query gives null, so clearing the query never produces a latency event; "cats"
        // stores the current time.
        startedLoadingTime = System.currentTimeMillis().takeIf { query.isNotBlank() }
        debounceFiltersJob?.cancel()
        debounceFiltersJob = viewModelScope.launch {
            videoDataSourceFactory.updateQuery(query)
            collectionDataSourceFactory.updateQuery(query)
        }
    }

    /**
     * Preferences are read on the IO dispatcher; the state update is thread-safe through
     * MutableStateFlow.update.
     */
    fun checkIfHasFilters() {
        viewModelScope.launch(Dispatchers.IO) {
            updateSearchScreenState {
                it.copy(showFiltersButton = VHXApplication.preferences.hasSearchFilters())
            }
        }
    }

    fun search(query: String) {
        if (query.isBlank()) {
            clearQuery()
            return
        }

        // Submitting the same query again returns here, with no analytics call and no second
        // stored entry.
        if (query == _searchScreenState.value.query) return

        AnalyticsClient.searchPerformed(query)
        viewModelScope.launch(Dispatchers.IO) {
            updateSearchScreenState {
                it.copy(
                    query = query,
                    showTabsAndCancel = true,
                    showEmptySearchView = false,
                    showSuggestions = false
                )
            }
            // This is the imported storage function aliased as storeSearch, run on IO after the
            // screen state has changed.
            storeSearch(query)
        }
    }

    @Synchronized
    fun onSearchFinished() {
        // Worked example: loading started at 1000 ms and finished at 1350 ms gives
        // searchLatencyInMillis 350; when startedLoadingTime is null nothing is sent.
        startedLoadingTime?.let { loadTime ->
            // Result count is the sum of the last loaded video and collection sources
            val itemsCount =
                videoDataSourceFactory.lastSourceCount() + collectionDataSourceFactory.lastSourceCount()
            AnalyticsClient.sendEvent(BigPictureEvent.Search(
                searchLatencyInMillis = System.currentTimeMillis() - loadTime,
                query = _searchScreenState.value.query,
                queryType = VxQueryType.UserInput,
                resultCount = itemsCount
            ))
            startedLoadingTime = null
        }
    }

    fun clearQuery() {
        // With filters applied, the tabs stay and neither suggestions nor the empty view show;
        // with no filters, saved suggestions show if there are any, otherwise the empty view does.
        updateSearchScreenState { currentState ->
            val hasFiltersApplied = _filterScreenState.value.selectedFilters.values.any {
                it.isNotEmpty()
            }
            val showSuggestions =
                !hasFiltersApplied && currentState.searchSuggestions.isNotEmpty()
            currentState.copy(
                query = emptyString,
                showTabsAndCancel = hasFiltersApplied,
                showEmptySearchView = !showSuggestions && !hasFiltersApplied,
                showSuggestions = showSuggestions
            )
        }
        // Passes the empty query on to both data sources and sets the timer to null.
        updateDataSourcesQuery(emptyString)
    }

    /**
     * Data sources get the empty filter map first, then the filter screen state and the search
     * screen state are reset to match.
     */
    fun clearFilters() {
        val selectedFiltersMap = emptyMap<SearchFilter, Set<SearchFilterOption>>()
        updateDataSourcesSearchFilters(selectedFiltersMap)
        updateFilterScreenState {
            it.copy(selectedFilters = selectedFiltersMap)
        }
        updateSearchScreenState {
            // The tabs remain only while a non-blank query is still active.
            val showTabsAndCancel = it.query.isNotBlank()
            val showSuggestions = !showTabsAndCancel && it.searchSuggestions.isNotEmpty()
            it.copy(
                showTabsAndCancel = showTabsAndCancel,
                showEmptySearchView = !showTabsAndCancel && !showSuggestions,
                showSuggestions = showSuggestions,
                selectedFiltersCount = 0
            )
        }
    }

    fun deleteRecentSearch(query: String) {
        viewModelScope.launch(Dispatchers.IO) {
            updateSearchScreenState {
                // Removes the suggestion equal to the query from the list in this state.
                val searchSuggestions = it.searchSuggestions - query
                it.copy(
                    searchSuggestions = searchSuggestions,
                    showSuggestions = searchSuggestions.isNotEmpty(),
                    showEmptySearchView = searchSuggestions.isEmpty() && !it.showTabsAndCancel
                )
            }
            // The stored entry is deleted after the on-screen list has been updated.
            deleteStoredRecentSearch(query)
        }
    }

    fun getFilterOptionsPagingDataFlow(filter: SearchFilter): Flow<PagingData<SearchFilterOption>> {
        return filterOptionsPagingDataMap[filter] ?: run {
            // cachedIn(viewModelScope) shares one paged stream among collectors for as long as the
            // view model lives.
            Pager(
                config = filterOptionsPagingConfig,
                pagingSourceFactory = {
                    SearchFilterOptionsPagingSource(filter)
                }
            ).flow.cachedIn(viewModelScope).also { flow ->
                filterOptionsPagingDataMap[filter] = flow
            }
        }
    }

    fun clearFilterOptionsPagingDataMap() {
        filterOptionsPagingDataMap.clear()
    }

    fun getSelectedFiltersOptions(filter: SearchFilter): Set<SearchFilterOption> {
        return _filterScreenState.value.selectedFilters[filter] ?: emptySet()
    }

    /**
     * Toggles one option: {A} clicking A gives {}, {A,B} clicking A gives {B}, {A} clicking B
     * gives {A,B}.
     */
    fun onFilterOptionClicked(filter: SearchFilter, filterOption: SearchFilterOption) {
        val selectedFilters =
            _filterScreenState.value.selectedFilters[filter] ?: emptySet()
        val newSelectedFilters = if (selectedFilters.contains(filterOption)) {
            if (selectedFilters.size == 1) emptySet() else selectedFilters - filterOption
        } else {
            selectedFilters + filterOption
        }
        // Copies the whole current map and replaces only this filter's entry, so an emptied filter
        // stays as a key with an empty set.
        val newSelectedFiltersMap =
            buildMap(selectedFilters.size) {
                putAll(_filterScreenState.value.selectedFilters)
                put(key = filter, value = newSelectedFilters)
            }

        // Counts options across all filters, e.g. {F1: {A,B}, F2: {}} gives 2; zero means nothing
        // is selected, so everything is reset through clearFilters.
        val selectedFiltersCount = newSelectedFiltersMap.values.sumOf { it.size }
        if (selectedFiltersCount > 0) {
            updateDataSourcesSearchFilters(newSelectedFiltersMap)
            updateSearchScreenState {
                it.copy(
                    showTabsAndCancel = true,
                    showEmptySearchView = false,
                    showSuggestions = false,
                    selectedFiltersCount = selectedFiltersCount
                )
            }
            updateFilterScreenState { currentState ->
                currentState.copy(selectedFilters = newSelectedFiltersMap)
            }
        } else {
            clearFilters()
        }
    }

    fun notifyLoadStateChange(state: LoadState) {
        updateFilterScreenState {
            // Result count is the sum of the last loaded video and collection sources
            val itemsCount =
                videoDataSourceFactory.lastSourceCount() + collectionDataSourceFactory.lastSourceCount()
            // Only LoadState.Loading counts as loading; both NotLoading and Error end the load and
            // trigger onSearchFinished.
            val newState = it.copy(isLoadingItems = state is LoadState.Loading, resultsCount = itemsCount)
            if (newState.isLoadingItems.not()) {
                onSearchFinished()
            }
            newState
        }
    }

    fun loadFilters() {
        BrandInteractor.getSiteApiClient()
            .searchApi
            .filters()
            .doOnSubscribe {
                // Clears the previous filter list and error when the request is subscribed;
                // because isLoadingFilters changes, this state is posted from a coroutine.
                updateFilterScreenState {
                    it.copy(
                        isLoadingFilters = true,
                        searchFilters = listOf(),
                        filtersLoadError = null
                    )

                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    updateFilterScreenState {
                        it.copy(isLoadingFilters = false, filtersLoadError = throwable)
                    }
                },
                onSuccess = { searchFilterResponse ->
                    updateFilterScreenState {
                        it.copy(
                            isLoadingFilters = false,
                            searchFilters = searchFilterResponse.filters,
                            filtersLoadError = null
                        )
                    }
                }
            )
            .addTo(compositeDisposable)
    }

    override fun onCleared() {
        // Disposes any running filter request so that its callbacks do not update state after the
        // view model is cleared.
        compositeDisposable.clear()
        super.onCleared()
    }

    // Paging Data
    internal val videoPagingData: Flow<PagingData<Listable>> =
        Pager(
            config = itemsPagingConfig,
            pagingSourceFactory = videoDataSourceFactory::create
        ).flow.cachedIn(viewModelScope)

    internal val collectionPagingData: Flow<PagingData<Listable>> =
        Pager(
            config = itemsPagingConfig,
            pagingSourceFactory = collectionDataSourceFactory::create
        ).flow.cachedIn(viewModelScope)

    /**
     * Runs after every property above is initialized; it reads recent searches synchronously on
     * the constructing thread and decides between the suggestions list and the empty view.
     */
    init {
        val recentSearches = RecentSearch.getRecentSearches()
        updateSearchScreenState {
            val hasFilters = VHXApplication.preferences.hasSearchFilters()
            val hasSuggestions = recentSearches.isNotEmpty()
            it.copy(
                showFiltersButton = hasFilters,
                showEmptySearchView = recentSearches.isEmpty(),
                showSuggestions = hasSuggestions,
                searchSuggestions = recentSearches
            )
        }
    }
}
