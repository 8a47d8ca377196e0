/*
 * Generic callback reporting a clicked item together with its position.
 */
package pl.zenbetra.wlodawa

interface ItemClickListener<T> {
    fun onItemClick(position: Int, item: T)
}
