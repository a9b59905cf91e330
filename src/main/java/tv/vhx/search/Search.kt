/*
 * Runs a query by pushing it to the data sources and switching the screen into active search, with
 * the recent-search hints hidden.
 */
package tv.vhx.search

internal fun SearchViewModel.search(query: String) {
    val suggestions =
        if (RecentSearch.addRecentSearch(query)) {
            RecentSearch.getRecentSearches()
        } else {
            _searchScreenState.value.searchSuggestions
        }
    updateDataSourcesQuery(query)
    updateSearchScreenState {
        it.copy(
            query = query,
            isSearchActive = true,
            isRecentSearchesEmpty = false,
            hasRecentSearches = false,
            searchSuggestions = suggestions,
        )
    }
}
