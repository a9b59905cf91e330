/*
 * Analytics events; a search event holds its latency, query, query type and result count.
 */
package tv.vhx.api.analytics.bigpicture

sealed class BigPictureEvent {
    data class Search(
        val searchLatencyInMillis: Long,
        val query: String,
        val queryType: VxQueryType,
        val resultCount: Int
    ) : BigPictureEvent()
}
