package tv.vhx.browse

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * An [Observer] that forwards every change to the wrapped function.
 *
 * Two instances are equal when they wrap the same function, so an observer built from a given
 * function can later be matched against another one built from that same function.
 */
internal class FunctionObserver<T>(private val function: ((t: T) -> Unit)) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) = function(value)
    override fun getFunctionDelegate() = function
    /**
     * Equality needs both Observer and FunctionAdapter, so any SAM-converted observer wrapping the
     * same function matches this one, which lets removeObserver find it.
     */
    override fun equals(other: Any?) = other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    /**
     * Hashes the delegate to stay consistent with equals.
     */
    override fun hashCode() = functionDelegate.hashCode()
}
