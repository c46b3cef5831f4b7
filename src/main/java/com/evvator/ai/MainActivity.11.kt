/*
 * Renders the signed-in account's profile page and lets the user rename themselves or change or
 * reset the avatar. Every value shown is read from store, and each edit writes to store first and
 * then calls refreshAccountUI to redraw the whole page from it. Avatar changes go through the
 * registered picker into saveAvatar, which writes the file on the IO dispatcher and updates store
 * and views back on the main thread. store must be assigned before any rendering or dialog runs.
 */
package com.evvator.ai

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Assigned elsewhere, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: AppStore

    private lateinit var tvAvatar: TextView
    private lateinit var ivAvatar: ImageView
    private lateinit var tvNickname: TextView
    private lateinit var tvAccount: TextView
    private lateinit var tvMemberBadge: TextView
    private lateinit var tvExpire: TextView
    private lateinit var tvFavCount: TextView
    private lateinit var tvCacheSize: TextView
    private lateinit var tvQualityValue: TextView
    private lateinit var tvWallpaperValue: TextView
    private lateinit var tvMineWallpaperValue: TextView
    private lateinit var tvLyricValue: TextView
    private lateinit var tvQuality: TextView

    /**
     * Reset to an empty string after every avatar change, just before the redraw that follows.
     */
    private var lastAvatarPath: String? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the result API requires; a null uri from a cancelled pick does nothing.
     */
    private val avatarPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) saveAvatar(uri)
        }

    /**
     * Keys are matched against store.mineStyle() to show the style's name; an unmatched key falls
     * back to a fixed label.
     */
    private val mineStyles: List<MineStyle> = run {
        listOf(
        MineStyle("gold", "烟雨黑金", 0xFF050505.toInt(), 0xFF101010.toInt(), 92),
        MineStyle("obsidian", "星野流光", 0xFF020512.toInt(), 0xFF12183A.toInt(), 86),
        MineStyle("warmlight", "暖光留声", 0xFF120A08.toInt(), 0xFF2F1D16.toInt(), 84),
        MineStyle("slate", "月白空间", 0xFF07070A.toInt(), 0xFF1A1A22.toInt(), 86),
        MineStyle("nebula", "雾青浮声", 0xFF04100F.toInt(), 0xFF123034.toInt(), 82),
        MineStyle("minimal", "极简纯净", 0xFF050505.toInt(), 0xFF0B0B0B.toInt(), 96),
        MineStyle("green", "沉浸绿金", 0xFF020806.toInt(), 0xFF082018.toInt(), 86),
        MineStyle("sand", "留白纯音", 0xFF090909.toInt(), 0xFF111111.toInt(), 96),
        MineStyle("blackgold", "鎏金星夜", 0xFF030303.toInt(), 0xFF101010.toInt(), 92),
        MineStyle("neon", "星野荧光", 0xFF03020A.toInt(), 0xFF180A32.toInt(), 78),
        MineStyle("lavender", "苍雾浮紫", 0xFF08070E.toInt(), 0xFF20192E.toInt(), 86),
        MineStyle("moss", "夜林苔色", 0xFF020704.toInt(), 0xFF08150E.toInt(), 86),
        MineStyle("custom", "我的底图", 0xFF050505.toInt(), 0xFF101010.toInt(), 86),
        )
    }

    // ===== 4. 页面渲染 =====
    private fun refreshAccountUI() {
        val account = store.account()
        // When signed out, only the name and avatar are reset, and the counts and settings labels
        // keep whatever they last showed.
        if (account == null) {
            tvNickname.text = "未登录"
            tvAccount.text = ""
            ivAvatar.visibility = View.GONE
            tvAvatar.visibility = View.VISIBLE
            return
        }
        // Precedence is local nickname, then account nickname, then a default, and a blank value
        // counts as absent at each step.
        val nickname = store.localNickname().ifBlank { account.nickname.ifBlank { "知音用户" } }
        tvNickname.text = nickname
        tvAccount.text = "账号 ${maskAccount(account.account)}"
        // The first character of the trimmed nickname becomes the text avatar, so "  Alice" shows
        // "A".
        tvAvatar.text = nickname.trim().take(1).ifEmpty { "知" }
        applyAvatar()
        val now = System.currentTimeMillis()
        val localLicense = store.license()
        val verifiedLicense = validLicense()
        // With a local license, membership comes from the verified payload only; otherwise from the account
        val svipActive = if (localLicense != null) (verifiedLicense?.svipExp ?: 0L) * 1000L > now else account.svip
        val vipActive = if (localLicense != null) (verifiedLicense?.vipExp ?: 0L) * 1000L > now else account.member
        // account.vipExp is divided down to seconds so both sources share one unit for the date
        // below.
        val vipExpSeconds = verifiedLicense?.vipExp ?: (account.vipExp / 1000L)
        // SVIP is checked first, so an account with both shows only the SVIP badge.
        if (svipActive) {
            tvMemberBadge.text = "SVIP 会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_svip_badge)
        } else if (vipActive) {
            tvMemberBadge.text = "VIP 会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_vip_badge)
        } else {
            tvMemberBadge.text = "未开通会员"
            tvMemberBadge.setBackgroundResource(R.drawable.bg_chip)
        }
        // A date is shown only when VIP is active and the expiry is positive, so an account that
        // has SVIP but no active VIP gets the renewal text.
        tvExpire.text = if (vipActive && vipExpSeconds > 0)
            "有效期至 ${SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(vipExpSeconds * 1000L))}"
        else "续费后手机与电脑同时生效"
        tvFavCount.text = store.favorites().size.toString()
        tvCacheSize.text = store.cacheItems().size.toString()
        tvQualityValue.text = qualityLabel()
        val builtinIdx = store.builtinWallpaper()
        val customPath = store.wallpaperPath()
        // A custom path wins over a built-in index, which is zero-based and shown one-based, so
        // index 2 reads "内置 3"; a negative index means none is set.
        tvWallpaperValue.text = when {
            customPath.isNotEmpty() -> "自定义"
            builtinIdx >= 0 -> "内置 ${builtinIdx + 1}"
            else -> "默认轮换"
        }
        tvMineWallpaperValue.text = mineStyles.firstOrNull { it.key == store.mineStyle() }?.name ?: "曜石黑金"
        tvLyricValue.text = lyricStyleLabel()
        updateQualityChip()
        currentSong()?.let { updateFavoriteButton(it) }
    }

    private fun updateQualityChip() {
        val svip = svipValid()
        // Non-SVIP users always see the standard label whatever quality is stored, whereas
        // qualityLabel ignores membership.
        tvQuality.text = if (!svip) "标准音质" else if (store.quality() == "lossless") "极高音质" else "标准音质"
    }

    private fun qualityLabel(): String =
        if (store.quality() == "lossless") "极高音质" else "标准"

    private fun showProfileDialog() {
        if (store.uid().isEmpty()) return toast("请先登录")
        val actions = arrayOf("修改昵称", "更换头像", "恢复默认头像")
        AlertDialog.Builder(this).setTitle("个人资料").setItems(actions) { _, idx ->
            when (idx) {
                0 -> showNicknameDialog()
                1 -> avatarPicker.launch("image/*")
                2 -> {
                    store.clearAvatar()
                    lastAvatarPath = ""
                    refreshAccountUI()
                    toast("已恢复默认头像")
                }
            }
        }.show()
    }

    private fun showNicknameDialog() {
        if (store.uid().isEmpty()) return
        val input = EditText(this).apply {
            hint = "输入新的昵称"
            setText(store.localNickname().ifBlank { store.account()?.nickname.orEmpty() })
            // Puts the cursor after the prefilled name.
            setSelection(text.length)
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        AlertDialog.Builder(this)
            .setTitle("修改昵称")
            .setMessage("最多 20 个字，留空则恢复账号昵称")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                store.setLocalNickname(input.text.toString())
                refreshAccountUI()
                toast("昵称已更新")
            }
            .show()
    }

    private fun saveAvatar(uri: Uri) {
        val uid = store.uid()
        if (uid.isEmpty()) return
        // Runs in lifecycleScope so it is cancelled with the activity, and any exception from
        // writing or storing becomes a toast.
        lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { writeAvatarFile(uid, uri) }
                store.setAvatar(file.absolutePath)
                lastAvatarPath = ""
                refreshAccountUI()
                toast("头像已更新")
            } catch (e: Exception) {
                toast("头像保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

}
