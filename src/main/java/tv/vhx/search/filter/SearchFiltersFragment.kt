/*
 * The filters screen. Through ViewModelLazy, it gets its SearchViewModel from the hosting
 * activity, so both hold one instance, and it starts loading the filters on creation.
 */
package tv.vhx.search.filter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelLazy
import tv.vhx.search.SearchViewModel

/** The filters screen: it shares the SearchViewModel of its host, and loads the filters when created. */
internal class SearchFiltersFragment : Fragment() {
    /**
     * Resolved lazily because requireActivity() throws until the fragment is attached.
     */
    private val ownerDelegate =
        lazy(LazyThreadSafetyMode.NONE, SearchFiltersFragmentViewModelOwnerProducer { requireActivity() })

    val viewModel: SearchViewModel by ViewModelLazy(
        SearchViewModel::class,
        SearchFiltersFragmentViewModelStoreProducer(ownerDelegate),
        SearchFiltersFragmentViewModelFactoryProducer(this, ownerDelegate),
        SearchFiltersFragmentCreationExtrasProducer(null, ownerDelegate)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including after a restore.
        viewModel.loadFilters()
    }
}
