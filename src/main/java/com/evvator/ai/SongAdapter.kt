/*
 * Shows Song rows in a RecyclerView and hands play, favorite and download taps to the
 * constructor's lambdas. submit replaces the whole list and setPlaying marks the current song by
 * its title colour; both force a full rebind. Cache and download state live outside the adapter:
 * isCached and isDownloading are asked on every bind, so a change there shows only after the row
 * is rebound. Covers arrive through loadCover's callback and are shown only if the row still holds
 * the same song.
 */
package com.evvator.ai

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max
import kotlin.math.roundToLong

class SongAdapter(
    private val onPlay: (Song) -> Unit,
    private val onToggleFavorite: (Song) -> Unit,
    private val onDownload: (Song) -> Unit,
    private val isCached: (String) -> Boolean,
    private val isDownloading: (String) -> Boolean,
    private val loadCover: (String, (Bitmap?) -> Unit) -> Unit,
) : RecyclerView.Adapter<SongAdapter.SongHolder>() {

    /**
     * The adapter's own list: changes made to the caller's list after submit are not seen here.
     */
    private val items = mutableListOf<Song>()
    /**
     * Compared with each song.id to choose the title colour; null highlights no row.
     */
    private var playingId: String? = null

    fun submit(list: List<Song>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setPlaying(playingId: String?) {
        // Passing the same id again skips the full rebind.
        if (this.playingId == playingId) return
        this.playingId = playingId
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    fun songAt(position: Int) = items.getOrNull(position)

    class SongHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCover: TextView = view.findViewById(R.id.tvCover)
        val ivCover: ImageView = view.findViewById(R.id.ivCover)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val sub: TextView = view.findViewById(R.id.tvSub)
        val fav: ImageButton = view.findViewById(R.id.btnFav)
        val download: ImageButton = view.findViewById(R.id.btnDownload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongHolder =
        SongHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: SongHolder, position: Int) {
        val song = items[position]
        val ctx = h.itemView.context

        // 封面先显示标题首字，图片加载完且仍是同一首时再换成图片
        h.tvCover.text = song.title.trim().take(1).ifEmpty { "知" }
        h.ivCover.setImageDrawable(null)
        h.ivCover.isGone = true
        h.tvCover.isVisible = true
        // The tag marks which song this holder shows; if the holder is recycled before the cover
        // arrives, the tag no longer matches and the late bitmap is dropped.
        h.ivCover.tag = song.id
        loadCover(song.id) { bitmap ->
            if (bitmap != null && h.ivCover.tag == song.id) {
                h.ivCover.setImageBitmap(bitmap)
                h.ivCover.isVisible = true
                h.tvCover.isGone = true
            }
        }
        h.title.text = song.title
        h.title.setTextColor(
            ContextCompat.getColor(ctx, if (song.id == playingId) R.color.gold_light else R.color.text)
        )

        // Example: duration 245, size 5,242,880, svip and cached give "4:05 · 5.0 MB · 旗舰 · 已缓存";
        // with no parts the row shows the play hint.
        val meta = mutableListOf<String>()
        if (song.duration > 0) meta.add(clock(song.duration.toLong()))
        if (song.size > 0) meta.add(sizeText(song.size))
        if (song.svip) meta.add("旗舰")
        // Read once and reused for the meta text, the icon, its tint and the click guard.
        val cached = isCached(song.id)
        if (cached) meta.add("已缓存")
        h.sub.text = if (meta.isEmpty()) "点击播放" else meta.joinToString(" · ")

        h.fav.setImageResource(if (song.favorite) R.drawable.ic_star_filled else R.drawable.ic_star_outline)
        h.fav.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, if (song.favorite) R.color.gold else R.color.muted)
        )

        val downloading = isDownloading(song.id)
        h.download.setImageResource(if (cached) R.drawable.ic_check else R.drawable.ic_download)
        h.download.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                ctx,
                when {
                    // Cached takes priority over downloading; a download in progress shows only as
                    // a lighter tint and half alpha.
                    cached -> R.color.gold
                    downloading -> R.color.gold_light
                    else -> R.color.muted
                }
            )
        )
        h.download.alpha = if (downloading) 0.5f else 1f

        // Listeners are set on every bind so they capture this bind's song, not a recycled one.
        h.itemView.setOnClickListener { onPlay(song) }
        h.fav.setOnClickListener {
            onToggleFavorite(song)
            // Rebinds this row from the Song held in items, so the star changes only if
            // onToggleFavorite has put an updated Song there, for example through submit.
            notifyItemChanged(h.bindingAdapterPosition)
        }
        h.download.setOnClickListener {
            // A tap on a cached row does nothing; rows already downloading still call onDownload.
            if (!cached) onDownload(song)
        }
    }

    private fun sizeText(bytes: Long): String = when {
        // Uses binary units: 1,572,864 bytes gives "1.5 MB"; under 1 MiB the KB value is rounded
        // with a minimum of 1, so 300 bytes shows "1 KB". The decimal separator follows the
        // default locale.
        bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
        else -> "${max(1L, (bytes / 1024.0).roundToLong())} KB"
    }

    /**
     * Minutes are not split into hours: 245 gives "4:05" and 3725 gives "62:05"; a negative value
     * is treated as 0.
     */
    private fun clock(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }
}
