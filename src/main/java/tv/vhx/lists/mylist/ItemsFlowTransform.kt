package tv.vhx.lists.mylist

import androidx.paging.PagingData
import androidx.paging.filter
import tv.vhx.lists.Listable

// Hides every item that has an entry in the given action set.
internal fun itemsFlowTransform(
    data: PagingData<Listable>,
    actions: Set<MyListViewModel.MyListAction>,
): PagingData<Listable> {
    return data.filter {
        when (it) {
            is Listable.Item -> {
                // An empty action set keeps every item; an item is dropped as soon as any action
                // shares its id.
                actions.all { itemAction -> itemAction.itemId != it.item.id }
            }

            else -> {
                // Non-item entries, such as headers, always pass through.
                true
            }
        }
    }
}
