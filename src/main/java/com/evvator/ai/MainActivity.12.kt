/*
 * Shows and edits the signed-in user's personalisation: the avatar, the player-page background and
 * the "mine" style. Every choice is written to `store` first, and then the matching apply method
 * and refreshAccountUI() read it back, so the stored value is always what the screen shows. A
 * wallpaper choice is saved as a single key, either "builtin:N" for a bundled scene or the
 * absolute path of a copied image. The wallpaper and style dialogs return early with a login
 * prompt when `store.uid()` is empty.
 */
package com.evvator.ai

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {
    /**
     * Shared state for every method here, holding the uid, avatar path, wallpaper key and style
     * key; it must be assigned before any of these methods run.
     */
    internal lateinit var store: AppStore
    private lateinit var tvAvatar: TextView
    private lateinit var ivAvatar: ImageView
    private val mineStyles: List<MineStyle>

    /**
     * Path of the bitmap now on screen; it is reset to empty when there is no avatar.
     */
    private var lastAvatarPath: String = ""
    /**
     * Drawable ids of the bundled scenes; a grid position doubles as the N stored in a "builtin:N"
     * wallpaper key.
     */
    private val sceneThumb: IntArray
    private val wallpaperPicker: ActivityResultLauncher<String>

    /**
     * Switches between the image avatar and the text placeholder `tvAvatar` according to the
     * stored avatar path.
     */
    private fun applyAvatar() {
        val path = store.avatar()
        if (path.isEmpty()) {
            ivAvatar.setImageDrawable(null)
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            lastAvatarPath = ""
            return
        }
        // Skips decoding again when this path is already displayed, so repeated refreshes cost
        // nothing.
        if (path == lastAvatarPath && ivAvatar.visibility == View.VISIBLE) return
        val bitmap = decodeSampled(path, 240, 240)
        // A null bitmap falls back to the text avatar; lastAvatarPath is left unchanged, so the
        // same path is decoded again on the next call.
        if (bitmap == null) {
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            return
        }
        ivAvatar.setImageBitmap(bitmap)
        ivAvatar.visibility = View.VISIBLE
        tvAvatar.visibility = View.GONE
        lastAvatarPath = path
    }

    /**
     * Builds a grid of bundled scenes with the current one highlighted; picking one locks it,
     * "album" opens the system picker, and reset returns to automatic rotation.
     */
    private fun showWallpaperDialog() {
        if (store.uid().isEmpty()) { toast("请先登录"); return }
        val view = layoutInflater.inflate(R.layout.dialog_wallpaper, null)
        val grid = view.findViewById<GridView>(R.id.gridWallpaper)
        val title = view.findViewById<TextView>(R.id.tvWallpaperTitle)
        val hint = view.findViewById<TextView>(R.id.tvWallpaperHint)
        val album = view.findViewById<TextView>(R.id.btnWallpaperAlbum)
        val reset = view.findViewById<TextView>(R.id.btnWallpaperReset)
        title.text = "播放页背景"
        hint.text = "点选图片即锁定；恢复轮换后每 30 秒自动切换"
        reset.text = "恢复默认轮换"
        // Read once when the dialog is built, so the highlight reflects the state at opening time
        // only.
        val current = store.builtinWallpaper()
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = sceneThumb.size
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses a recycled ImageView when the grid passes one; new cells are full width
                // and 104dp tall.
                val image = (convertView as? ImageView) ?: ImageView(this@MainActivity).apply {
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(104))
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setPadding(dp(2), dp(2), dp(2), dp(2))
                    clipToOutline = true
                }
                val idx = position
                image.setImageResource(sceneThumb[idx])
                image.background = ContextCompat.getDrawable(
                    this@MainActivity,
                    if (idx == current) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item
                )
                return image
            }
        }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Window size and background are set once the dialog is shown, when its window exists; on
        // a 1080px-wide screen the width becomes (1080 × 0.92).toInt() = 993px.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Stores "builtin:index", re-applies the wallpaper, then refreshes the account area before
        // closing.
        grid.setOnItemClickListener { _, _, index, _ ->
            store.setWallpaperKey("builtin:$index")
            applyWallpaper(); refreshAccountUI(); dialog.dismiss()
            toast("播放背景已更新")
        }
        album.setOnClickListener { dialog.dismiss(); wallpaperPicker.launch("image/*") }
        reset.setOnClickListener {
            store.clearWallpaper(); applyWallpaper(); refreshAccountUI()
            dialog.dismiss(); toast("已恢复默认轮换")
        }
        dialog.show()
    }

    /**
     * Lists each MineStyle as a hand-built row with a swatch and a name; the current style's row
     * gets the selected background and an extra marker.
     */
    private fun showMineStyleDialog() {
        if (store.uid().isEmpty()) { toast("请先登录"); return }
        val view = layoutInflater.inflate(R.layout.dialog_mine_styles, null)
        val list = view.findViewById<LinearLayout>(R.id.styleList)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val current = store.mineStyle()
        mineStyles.forEach { style ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(14), dp(11))
                background = ContextCompat.getDrawable(
                    this@MainActivity,
                    if (style.key == current) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item
                )
            }
            val preview = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
                background = ContextCompat.getDrawable(this@MainActivity, style.background)
            }
            val name = TextView(this).apply {
                text = style.name; textSize = 14f
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
                setPadding(dp(14), 0, 0, 0)
            }
            row.addView(preview)
            // Zero width with weight 1 lets the name take the remaining space, pushing the marker
            // to the row's right end.
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (style.key == current) {
                row.addView(TextView(this).apply {
                    text = "已选"; textSize = 12f
                    setTextColor(ContextCompat.getColor(this@MainActivity, R.color.gold_light))
                })
            }
            row.setOnClickListener {
                // The store is written before applyMineStyle() so that the apply call reads the
                // new key.
                store.setMineStyle(style.key); applyMineStyle(); refreshAccountUI(); dialog.dismiss()
                toast("已切换：${style.name}")
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(8)
            })
        }
        dialog.show()
    }

    /**
     * Copies the picked image on the IO dispatcher, then updates the key and UI on the main thread
     * once withContext returns.
     */
    private fun saveWallpaper(uri: Uri) {
        val uid = store.uid()
        if (uid.isEmpty()) return
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // Copy the picked image into app storage so it stays readable later
                    val target = File(filesDir, "wallpaper_$uid")
                    contentResolver.openInputStream(uri)?.use { input ->
                        target.outputStream().use { output -> input.copyTo(output) }
                    } ?: throw IOException()
                    target
                }
                // Stored as an absolute file path rather than a "builtin:" key.
                store.setWallpaperKey(file.absolutePath)
                applyWallpaper(); refreshAccountUI(); toast("播放背景已更新")
            } catch (e: Exception) {
                // Exceptions without a message fall back to a generic "unknown error" text.
                toast("背景保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /**
     * The wallpaper is always applied before the mine style; every wallpaper change here goes
     * through this pair.
     */
    private fun applyWallpaper() { applyNowWallpaper(); applyMineStyle() }
}
