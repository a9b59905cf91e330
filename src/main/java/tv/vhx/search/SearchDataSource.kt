package tv.vhx.search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import retrofit2.HttpException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable
import java.io.IOException

/** Pages the site's videos, or its collections, that match a query and the selected filter options. */
class SearchDataSource(
    private val isVideoPagingSource: Boolean,
    private val query: String,
    private val searchFilters: Map<SearchFilter, Set<SearchFilterOption>>
) : PagingSource<Int, Listable>() {

    /** The number of results of the search, known once its first page is loaded. */
    var count = 0
        private set

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Listable> {
        // All selected options of every filter, in map order.
        val options = searchFilters.values.flatten()
        // Nothing to search for: no results, and no request
        if (query.isBlank() && options.isEmpty()) return LoadResult.Page(listOf(), null, null)
        // Example: options 11 and 22 are sent as "11,22".
        return try {
            val page = BrandInteractor.getSiteApiClient().searchApi.search(
                type = if (isVideoPagingSource) "videos" else "collections",
                query = query,
                options = options.joinToString(",") { it.id.toString() },
                page = params.key ?: 1
            )
            // Each page resets it to the API's total, so it is the whole result count, not the
            // page size.
            count = page.total
            // Paging only runs forward; a null nextPage ends the list.
            LoadResult.Page(page.items.map { Listable.Item(it) }, prevKey = null, nextKey = page.nextPage)
        } catch (e: IOException) {
            LoadResult.Error(e)
        } catch (e: HttpException) {
            LoadResult.Error(e)
        }
    }

    /**
     * A refresh always restarts from the first page.
     */
    override fun getRefreshKey(state: PagingState<Int, Listable>): Int? = null

    /** Makes each source from the latest query and filters; an update invalidates the current source. */
    class Factory(private val isVideoPagingSource: Boolean) {
        private var query = emptyString
        private var searchFilters = mapOf<SearchFilter, Set<SearchFilterOption>>()
        private var lastSource: SearchDataSource? = null

        fun create() = SearchDataSource(isVideoPagingSource, query, searchFilters).also { lastSource = it }

        fun updateQuery(query: String) {
            this.query = query
            // A source made before this keeps the old query; invalidating it makes the pager ask
            // for a new one.
            lastSource?.invalidate()
        }

        fun updateSearchFilters(searchFilters: Map<SearchFilter, Set<SearchFilterOption>>) {
            this.searchFilters = searchFilters
            lastSource?.invalidate()
        }

        /**
         * Zero before any source is made or its first page loads.
         */
        fun lastSourceCount() = lastSource?.count ?: 0
    }
}
