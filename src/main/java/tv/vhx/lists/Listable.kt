package tv.vhx.lists

/** An entry of a list: an item, or another kind of row such as a header. */
interface Listable {
    /**
     * Wraps a ListItem so items and other rows share one list.
     */
    data class Item(val item: ListItem) : Listable
}

/** A video or a collection of the site. */
data class ListItem(val id: Long, val title: String)
