/*
 * Wraps an owner-producing function as a class and returns whatever it yields on each call.
 */
package tv.vhx.search.filter

import androidx.lifecycle.ViewModelStoreOwner

class SearchFiltersFragmentViewModelOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
