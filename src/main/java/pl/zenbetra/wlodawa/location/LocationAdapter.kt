/*
 * Shows an array of locations in a RecyclerView, one item_location row each, and reports row
 * clicks with their position and location to the given listener. onCreateViewHolder inflates a
 * row, and VH looks up its three views once per row. onBindViewHolder then fills those views from
 * the location at that position, so a recycled holder is rewritten on every bind.
 */
package pl.zenbetra.wlodawa.location

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import pl.zenbetra.wlodawa.ItemClickListener
import pl.zenbetra.wlodawa.R

class LocationAdapter(
    context: Context,
    val locations: Array<Location>,
    private val itemClickListener: ItemClickListener<Location>
)
    : RecyclerView.Adapter<LocationAdapter.VH>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = inflater.inflate(R.layout.item_location, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val location = locations[position]
        val thumb = location.thumb
        if (thumb != null) {
            // Picasso loads the thumb URL asynchronously into the recycled image view.
            Picasso.get().load(thumb).into(holder.ivThumb)
        } else {
            // A load still running for the holder's previous item would overwrite the logo.
            Picasso.get().cancelRequest(holder.ivThumb)
            holder.ivThumb.setImageResource(R.drawable.ic_logo)
        }
        // FROM_HTML_MODE_COMPACT needs API 24, and older devices use the one-argument form, so
        // names with HTML markup show formatted on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvTitle.text = Html.fromHtml(location.name, Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.tvTitle.text = Html.fromHtml(location.name)
        }
        // The speaker icon shows only when reader text exists. Null and empty both hide it with
        // GONE, so it takes no space in the row.
        if (location.reader?.isNotEmpty() == true) {
            holder.ivSpeaker.visibility = View.VISIBLE
        } else {
            holder.ivSpeaker.visibility = View.GONE
        }
        // The click captures this bind's position and location, and binding the holder again
        // replaces the listener.
        holder.itemView.setOnClickListener {
            itemClickListener.onItemClick(position, location)
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivThumb: ImageView = itemView.findViewById(R.id.ivThumb)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val ivSpeaker: ImageView = itemView.findViewById(R.id.ivSpeaker)
    }

}
