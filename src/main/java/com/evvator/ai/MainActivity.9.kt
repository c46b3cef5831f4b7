/*
 * Builds the lyric-style picker dialog and the play-mode toggle for the main screen, and turns
 * playback errors into user messages. All lyric settings live in AppStore: every dialog action
 * writes there first and then calls applyLyricStyle, so the store is the single source the label
 * and chips read back from. Play mode is also stored as a string and then pushed onto the
 * MediaController, when one is present, by applyPlayMode. The dialog needs a non-empty uid before
 * it opens.
 */
package com.evvator.ai

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.MediaController
import java.util.Locale

// Members used here, declared in other parts of the class:
//   private fun currentLyricPreset(): LyricPreset
//   private fun applyLyricStyle()
//   fun toast(message: String)
//   private class LyricPreset
class MainActivity : AppCompatActivity() {
    private lateinit var store: AppStore
    private lateinit var btnPlayMode: TextView
    /**
     * Stays null until a controller is assigned; applyPlayMode does nothing while it is null.
     */
    private var controller: MediaController? = null
    /**
     * Presets are matched against store.lyricTheme() by key; the value "custom" marks settings
     * that match no preset.
     */
    private val lyricPresets: List<LyricPreset>

    /**
     * A stored theme that matches a preset key returns that preset's name. Otherwise the label is
     * built from the raw color and size, e.g. color "#8ed4ff" with size 19 gives "天蓝 · 大".
     */
    private fun lyricStyleLabel(): String {
        val current = lyricPresets.find { it.key == store.lyricTheme() }
        if (current != null) return current.name
        // Uppercasing lets lowercase hex match; any unlisted color, the default included, falls to
        // "金色".
        val colorName = when (store.lyricColor().uppercase(Locale.ROOT)) {
            "#FFFFFF" -> "白色"
            "#8ED4FF" -> "天蓝"
            "#9BE8B0" -> "薄荷"
            "#FFB3C8" -> "粉色"
            else -> "金色"
        }
        // Only 14, 19 and 22 get their own names, so 16 or any other size reads as "标准".
        val sizeName = when (store.lyricSize()) {
            14 -> "小"
            19 -> "大"
            22 -> "特大"
            else -> "标准"
        }
        return "$colorName · $sizeName"
    }

    private fun styleChoiceChip(view: TextView, selected: Boolean) {
        view.setBackgroundResource(if (selected) R.drawable.bg_chip_gold else R.drawable.bg_chip)
        view.setTextColor(ContextCompat.getColor(this, if (selected) R.color.gold_light else R.color.text))
    }

    private fun showLyricStyleDialog() {
        // Without a uid the dialog never opens and only a toast is shown.
        if (store.uid().isEmpty()) {
            toast("请先登录")
            return
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), dp(2))
        }

        fun addSection(title: String) {
            box.addView(TextView(this).apply {
                text = title
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
                textSize = 12f
                setPadding(0, dp(10), 0, dp(6))
            })
        }

        // Builds one row of mutually exclusive chips; current is the index that starts
        // highlighted.
        fun addChoiceRow(options: Array<String>, current: Int, onSelect: (Int) -> Unit) {
            val chips = mutableListOf<TextView>()

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                options.forEachIndexed { index, label ->
                    val chip = TextView(this@MainActivity).apply {
                        text = label
                        gravity = Gravity.CENTER
                        setPadding(dp(14), dp(7), dp(14), dp(7))
                        // onSelect saves first, then every chip in the row is restyled so exactly
                        // the tapped one looks selected. The list is read at click time, when it
                        // is already full.
                        setOnClickListener {
                            onSelect(index)
                            chips.forEachIndexed { chipIndex, item -> styleChoiceChip(item, chipIndex == index) }
                        }
                    }
                    chips.add(chip)
                    addView(chip, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(8) })
                }
            }
            // The first styling pass runs after the loop, once every chip has been added to the
            // list.
            chips.forEachIndexed { index, chip -> styleChoiceChip(chip, index == current) }
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(4)
            })
        }

        addSection("精选样式")
        lyricPresets.forEach { preset ->
            val color = try { Color.parseColor(preset.color) } catch (_: Exception) { ContextCompat.getColor(this, R.color.gold_light) }
            val glow = try { Color.parseColor(preset.glow) } catch (_: Exception) { 0 }
            val font = when (preset.font) {
                1 -> "serif"
                2 -> "monospace"
                else -> "sans-serif"
            }
            box.addView(TextView(this).apply {
                text = "${preset.name}   ·   爱到心破碎"
                textSize = preset.size.toFloat()
                setTextColor(color)
                typeface = Typeface.create(font, Typeface.BOLD)
                letterSpacing = preset.spacing
                setShadowLayer(14f, 0f, 2f, glow)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                // The highlight is chosen once, at build time, from the theme stored when the
                // dialog opens.
                background = ContextCompat.getDrawable(this@MainActivity, if (store.lyricTheme() == preset.key) R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item)
                // Writes the preset's key, size, font and color to the store, then applies them;
                // the dialog stays open.
                setOnClickListener {
                    store.setLyricTheme(preset.key)
                    store.setLyricSize(preset.size)
                    store.setLyricFont(preset.font)
                    store.setLyricColor(preset.color)
                    applyLyricStyle()
                    toast("已切换：${preset.name}")
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
        }
        box.addView(TextView(this).apply {
            text = "自定义样式   ·   自由调字号 / 字体 / 颜色"
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
            setPadding(dp(16), dp(11), dp(16), dp(11))
            background = ContextCompat.getDrawable(this@MainActivity, if (store.lyricTheme() == "custom") R.drawable.bg_wallpaper_item_selected else R.drawable.bg_wallpaper_item)
            setOnClickListener {
                val current = currentLyricPreset()
                // Moving from a preset to custom first copies that preset's size, font and color.
                // This makes the custom style start from what is already shown. If custom is
                // already active, its saved values are kept.
                if (store.lyricTheme() != "custom") {
                    store.setLyricSize(current.size)
                    store.setLyricFont(current.font)
                    store.setLyricColor(current.color)
                }
                store.setLyricTheme("custom")
                applyLyricStyle()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(4)
        })

        val sizes = intArrayOf(14, 16, 19, 22)
        addSection("字号")
        // An unlisted stored size gives indexOf -1, which becomes 0 and highlights "小". For
        // example, 16 gives index 1 and highlights "标准".
        addChoiceRow(arrayOf("小", "标准", "大", "特大"), sizes.indexOf(store.lyricSize()).coerceAtLeast(0)) {
            // Any manual choice switches the theme to custom, so lyricStyleLabel then describes
            // color and size instead of a preset name.
            store.setLyricTheme("custom")
            store.setLyricSize(sizes[it])
            applyLyricStyle()
        }

        addSection("字体")
        // The stored font number is used directly as the chip index: 0, 1 or 2.
        addChoiceRow(arrayOf("默认", "宋体", "等宽"), store.lyricFont()) {
            store.setLyricTheme("custom")
            store.setLyricFont(it)
            applyLyricStyle()
        }

        addSection("颜色")
        val colors = arrayOf("#F3DE9B", "#FFFFFF", "#8ED4FF", "#9BE8B0", "#FFB3C8")
        // indexOf is an exact string match here, so a color stored with different letter case
        // highlights the first chip.
        addChoiceRow(arrayOf("金色", "白色", "天蓝", "薄荷", "粉色"), colors.indexOf(store.lyricColor()).coerceAtLeast(0)) {
            store.setLyricTheme("custom")
            store.setLyricColor(colors[it])
            applyLyricStyle()
        }

        // Wrapping the content in a ScrollView lets the full list scroll on short screens.
        val scroll = ScrollView(this).apply {
            addView(box)
        }

        AlertDialog.Builder(this)
            .setTitle("歌词样式")
            .setView(scroll)
            .setPositiveButton("完成", null)
            .show()
    }

    private fun cyclePlayMode() {
        // Cycles order → single → shuffle → order; an unknown stored mode restarts at "order".
        val next = when (store.playMode()) {
            "order" -> "single"
            "single" -> "shuffle"
            else -> "order"
        }
        store.setPlayMode(next)
        applyPlayMode()
        toast(when (next) { "single" -> "单曲循环"; "shuffle" -> "随机播放"; else -> "顺序播放" })
    }

    private fun applyPlayMode() {
        // With no controller, neither the player nor the button label is updated.
        val c = controller ?: return
        when (store.playMode()) {
            "single" -> {
                c.repeatMode = Player.REPEAT_MODE_ONE
                c.shuffleModeEnabled = false
            }
            "shuffle" -> {
                // Shuffle is paired with repeat-all, so the shuffled queue keeps playing after its
                // last item.
                c.repeatMode = Player.REPEAT_MODE_ALL
                c.shuffleModeEnabled = true
            }
            else -> {
                c.repeatMode = Player.REPEAT_MODE_OFF
                c.shuffleModeEnabled = false
            }
        }
        btnPlayMode.text = when (store.playMode()) {
            "single" -> "单曲"
            "shuffle" -> "随机"
            else -> "顺序"
        }
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 20 at density 2.75 gives 55.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Walks the cause chain starting at error.cause, and the first HTTP response-code exception
     * decides the message. If no such exception is found, the fallback is pc_offline.
     */
    private fun mapError(error: PlaybackException): String {
        var cursor: Throwable? = error.cause
        while (cursor != null) {
            if (cursor is HttpDataSource.InvalidResponseCodeException) {
                return when (cursor.responseCode) {
                    401 -> "手机登录已失效，请重新登录"
                    403 -> getString(R.string.no_permission)
                    404 -> getString(R.string.session_expired)
                    402 -> getString(R.string.member_expired)
                    else -> "播放失败（HTTP ${cursor.responseCode}）"
                }
            }
            cursor = cursor.cause
        }
        return getString(R.string.pc_offline)
    }

}
