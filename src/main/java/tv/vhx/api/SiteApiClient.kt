package tv.vhx.api

import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.lists.ListItem
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption

class SiteApiClient(val baseUrl: String) {
    /**
     * Retrofit throws unless baseUrl ends with '/'.
     */
    val searchApi: SearchApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SearchApi::class.java)
}

interface SearchApi {
    @GET("search/filters")
    fun filters(): Single<SearchFiltersResponse>

    /**
     * Suspend calls need no call adapter; a non-2xx reply throws HttpException.
     */
    @GET("search/filters/{filterId}/options")
    suspend fun filterOptions(@Path("filterId") filterId: Long, @Query("page") page: Int): Page<SearchFilterOption>

    /** [type] is `videos` or `collections`; [options] the ids of the selected filter options, comma separated. */
    @GET("search/{type}")
    suspend fun search(
        @Path("type") type: String,
        @Query("query") query: String,
        @Query("options") options: String,
        @Query("page") page: Int
    ): Page<ListItem>
}

/**
 * Gson fills it from a JSON object holding a filters array.
 */
data class SearchFiltersResponse(val filters: List<SearchFilter>)

/** One page of the API's results: it sets the page size and tells the number of the next page, if any. */
data class Page<T>(val items: List<T>, val total: Int, val nextPage: Int?)
