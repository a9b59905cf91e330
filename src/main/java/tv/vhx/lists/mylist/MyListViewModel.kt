/*
 * View model of My List, whose action names an item by its id.
 */
package tv.vhx.lists.mylist

import androidx.lifecycle.ViewModel

internal class MyListViewModel : ViewModel() {
    data class MyListAction(val itemId: Long)
}
