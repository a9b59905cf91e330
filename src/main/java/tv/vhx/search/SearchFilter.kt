/*
 * A search filter and one of its options, each with an id and a title.
 */
package tv.vhx.search

data class SearchFilter(val id: Long, val title: String)

data class SearchFilterOption(val id: Long, val title: String)
