/*
 * Robolectric tests of two list helpers. itemsFlowTransform is checked by presenting its paging
 * data and comparing the items. FunctionObserver is checked through the observers of a LiveData.
 * The present helper collects a PagingData inside runBlocking and returns the snapshot of its
 * items.
 */
package tv.vhx.lists

import androidx.lifecycle.MutableLiveData
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.browse.FunctionObserver
import tv.vhx.lists.mylist.MyListViewModel.MyListAction
import tv.vhx.lists.mylist.itemsFlowTransform

/**
 * Robolectric gives the test the main looper that LiveData's value setter and observeForever need.
 */
@RunWith(RobolectricTestRunner::class)
class ListHelpersTest {

    private fun present(data: PagingData<Listable>) = runBlocking {
        // Unconfined runs the presenter's work in place, so snapshot() sees the static page once
        // collectFrom returns.
        val presenter = object : PagingDataPresenter<Listable>(Dispatchers.Unconfined) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<Listable>) {}
        }
        presenter.collectFrom(data)
        presenter.snapshot().items
    }

    @Test
    fun myListHidesTheItemsThatHaveAnAction() {
        val header = object : Listable {}
        val items = listOf(header) + listOf(1L, 2L, 3L).map { Listable.Item(ListItem(it, "Video $it")) }

        // An empty action set keeps every entry, the header included.
        assertEquals(items, present(itemsFlowTransform(PagingData.from(items), setOf())))
        assertEquals(
            listOf(header, items[1], items[3]),
            present(itemsFlowTransform(PagingData.from(items), setOf(MyListAction(2))))
        )
    }

    @Test
    fun functionObserverForwardsValuesAndIsRemovedThroughItsFunction() {
        val values = mutableListOf<Int>()
        val function: (Int) -> Unit = { values += it }
        val liveData = MutableLiveData<Int>()
        liveData.observeForever(FunctionObserver(function))
        liveData.value = 1
        assertEquals(listOf(1), values)

        // An observer wrapping a different function is left in place, while one wrapping the same
        // function is removed, so removal matches by the wrapped function.
        liveData.removeObserver(FunctionObserver<Int> {})
        assertTrue(liveData.hasObservers())
        liveData.removeObserver(FunctionObserver(function))
        assertFalse(liveData.hasObservers())
    }
}
