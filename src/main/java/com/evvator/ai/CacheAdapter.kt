/*
 * Shows a list of CacheItem rows in a RecyclerView. submit replaces the whole list and redraws
 * every row. Each bind first shows the title's first character as a placeholder, then asks
 * loadCover for a bitmap by item id. It swaps in the image only if the bitmap is non-null and the
 * row still shows that item. The delete button passes the bound item to onDelete, and the adapter
 * does not remove the row itself.
 */
package com.evvator.ai

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToLong

class CacheAdapter(
    private val onDelete: (CacheItem) -> Unit,
    private val loadCover: (String, (Bitmap?) -> Unit) -> Unit
) : RecyclerView.Adapter<CacheAdapter.CacheHolder>() {
    private val items = ArrayList<CacheItem>()

    fun submit(list: List<CacheItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CacheHolder =
        CacheHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_cache, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CacheHolder, position: Int) {
        val item = items[position]
        // Uses the first character of the trimmed title, and falls back to ♪ when the title is
        // blank.
        holder.tvCover.text = item.title.trim().take(1).ifEmpty { "♪" }
        // Holders are reused, so the previous item's cover must be cleared and the placeholder
        // shown again before the new load.
        holder.ivCover.setImageDrawable(null)
        holder.ivCover.visibility = View.GONE
        holder.tvCover.visibility = View.VISIBLE
        // Set before loadCover so the callback has the current id to compare against.
        holder.ivCover.tag = item.id
        // The tag check drops covers that arrive after the holder was rebound to another item.
        loadCover(item.id) { bitmap: Bitmap? ->
            if (bitmap != null && holder.ivCover.tag == item.id) {
                holder.ivCover.setImageBitmap(bitmap)
                holder.ivCover.visibility = View.VISIBLE
                holder.tvCover.visibility = View.GONE
            }
        }
        holder.title.text = item.title
        // Any quality value other than "lossless" is labelled as standard m4a.
        val quality = if (item.quality == "lossless") "无损 FLAC" else "标准 m4a"
        holder.sub.text = "$quality · ${sizeText(item.size)}"
        // Reassigned on every bind so the listener captures this row's current item, not an
        // earlier one.
        holder.delete.setOnClickListener { onDelete(item) }
    }

    /**
     * Example: 5242880 bytes gives "5.0 MB" and 1536 bytes rounds to "2 KB". Sizes from 0 to 511
     * bytes show "1 KB" because of the maxOf floor.
     */
    private fun sizeText(bytes: Long): String = when {
        bytes >= 1024 * 1024 * 1024 -> String.format("%.1f GB", bytes / 1024.0 / 1024 / 1024)
        bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024)
        else -> "${maxOf(1L, (bytes / 1024.0).roundToLong())} KB"
    }

    class CacheHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCover: TextView = view.findViewById(R.id.tvCover)
        val ivCover: ImageView = view.findViewById(R.id.ivCover)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val sub: TextView = view.findViewById(R.id.tvSub)
        val delete: ImageButton = view.findViewById(R.id.btnDelete)
    }
}
