/*
 * Loads a filter's options from the site API page by page for the paging library, starting at page
 * 1. Network and HTTP failures become error results instead of exceptions.
 */
package tv.vhx.search.filter

import androidx.paging.PagingSource
import androidx.paging.PagingState
import retrofit2.HttpException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption
import java.io.IOException

/** Pages the options of [filter], in the site API's page size. */
class SearchFilterOptionsPagingSource(private val filter: SearchFilter) : PagingSource<Int, SearchFilterOption>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SearchFilterOption> {
        return try {
            val page = BrandInteractor.getSiteApiClient().searchApi.filterOptions(filter.id, params.key ?: 1)
            // Paging runs forward only: there is no previous key, and a null nextPage ends the
            // list.
            LoadResult.Page(page.items, prevKey = null, nextKey = page.nextPage)
        } catch (e: IOException) {
            LoadResult.Error(e)
        } catch (e: HttpException) {
            LoadResult.Error(e)
        }
    }

    /**
     * A null key makes each refresh start over from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, SearchFilterOption>): Int? = null
}
