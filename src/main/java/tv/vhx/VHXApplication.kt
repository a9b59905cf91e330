/*
 * Keeps the running application in a static field so code without a Context can still reach it and
 * read the site settings from SharedPreferences.
 */
package tv.vhx

import android.app.Application
import android.content.Context

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Until this line runs, reading instance or preferences throws, since instance is
        // lateinit.
        instance = this
    }

    /** The stored settings of the site. */
    class Preferences(context: Context) {
        private val sharedPreferences = context.getSharedPreferences(SITE_SETTINGS, Context.MODE_PRIVATE)

        fun hasSearchFilters() = sharedPreferences.getBoolean(HAS_SEARCH_FILTERS, false)
    }

    companion object {
        const val SITE_SETTINGS = "site_settings"
        const val HAS_SEARCH_FILTERS = "has_search_filters"

        lateinit var instance: VHXApplication
            private set

        val preferences get() = Preferences(instance)
    }
}
