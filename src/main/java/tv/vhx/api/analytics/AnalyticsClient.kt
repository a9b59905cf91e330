// Stand-in for the analytics service, which can't be had here: each event is written, with its
// values, to the Android log.
package tv.vhx.api.analytics

import android.util.Log
import tv.vhx.api.analytics.bigpicture.BigPictureEvent

object AnalyticsClient {
    /**
     * Tests count log lines under this tag, so changing it or the messages breaks them.
     */
    private const val TAG = "AnalyticsClient"

    fun searchPerformed(query: String) {
        Log.i(TAG, "searchPerformed(query=$query)")
    }

    fun sendEvent(event: BigPictureEvent) {
        Log.i(TAG, "sendEvent($event)")
    }
}
