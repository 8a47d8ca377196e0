/*
 * Turns each item of a menu into a plain text row and hands the item of a tapped row to the
 * listener. Rows read the menu when they are bound, so they follow its size and order at that
 * moment.
 */
package pl.zenbetra.wlodawa

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row a menu item, showing its title; a tap hands the item to the listener.
 */
class DrawerAdapter(
    context: Context,
    private val menu: Menu,
    private val onItemClick: OnItemClick
) : RecyclerView.Adapter<DrawerAdapter.VH>() {

    private val inflater = LayoutInflater.from(context)

    interface OnItemClick {
        fun onDrawerItemClick(menuItem: MenuItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)
    }

    override fun getItemCount(): Int {
        return menu.size()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val menuItem = menu.getItem(position)
        holder.tvTitle.text = menuItem.title
        // Set again on every bind, so a recycled row reports the item it was last bound to.
        holder.itemView.setOnClickListener {
            onItemClick.onDrawerItemClick(menuItem)
        }
    }

    class VH(val tvTitle: TextView) : RecyclerView.ViewHolder(tvTitle)
}
