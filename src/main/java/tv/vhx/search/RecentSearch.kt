package tv.vhx.search

import android.content.Context
import org.json.JSONArray
import tv.vhx.VHXApplication

/** The searches made, newest first, stored in the app's SharedPreferences. */
internal object RecentSearch {
    private const val RECENT_SEARCHES = "recent_searches"

    private val preferences
        get() = VHXApplication.instance.getSharedPreferences(RECENT_SEARCHES, Context.MODE_PRIVATE)

    fun getRecentSearches(): List<String> {
        // One JSON array string; with nothing stored, the list is empty.
        val searches = JSONArray(preferences.getString(RECENT_SEARCHES, "[]"))
        return List(searches.length()) { searches.getString(it) }
    }

    /** Puts [query] first; returns whether the stored searches changed. */
    fun addRecentSearch(query: String): Boolean {
        val searches = getRecentSearches()
        // Searching the newest again changes nothing and skips the write.
        if (searches.firstOrNull() == query) return false
        // Each query is kept once: [dogs, cats] plus cats gives [cats, dogs].
        return store(listOf(query) + (searches - query))
    }

    /** Removes [searchTerm], or every search when it is null. */
    fun clearRecentSearch(searchTerm: String?) {
        store(if (searchTerm == null) listOf() else getRecentSearches() - searchTerm)
    }

    /**
     * commit writes at once and returns whether it succeeded.
     */
    private fun store(searches: List<String>) =
        preferences.edit().putString(RECENT_SEARCHES, JSONArray(searches).toString()).commit()
}
