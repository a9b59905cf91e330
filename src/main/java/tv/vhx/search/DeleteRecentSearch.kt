/*
 * Removes one recent search term, then rebuilds the search screen's recent-search flags and
 * suggestions from the remaining stored list.
 */
package tv.vhx.search

internal fun SearchViewModel.deleteRecentSearch(searchTerm: String?) {
    RecentSearch.clearRecentSearch(searchTerm)
    val recentSearches = RecentSearch.getRecentSearches()
    updateSearchScreenState {
        it.copy(
            isRecentSearchesEmpty = recentSearches.isEmpty(),
            hasRecentSearches = recentSearches.isNotEmpty(),
            searchSuggestions = recentSearches,
        )
    }
}
