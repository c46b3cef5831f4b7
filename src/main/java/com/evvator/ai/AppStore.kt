package com.evvator.ai

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppStore(private val context: Context) {
    /**
     * Single prefs instance shared by every method here; global and per-uid keys live side by side
     * in it.
     */
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

    /**
     * Writes token and account in one edit without comparing against the stored uid, so unlike
     * saveAccount it leaves an earlier user's LAN session and license in place.
     */
    fun saveAuth(token: String, account: Account) {
        prefs.edit()
            .putString("device_token", token)
            .putString("uid", account.uid)
            .putString("account", account.account)
            .putString("nickname", account.nickname)
            .putString("plan_name", account.planName)
            .putLong("vip_exp", account.vipExp)
            .putLong("svip_exp", account.svipExp)
            .apply()
    }

    fun saveAccount(account: Account) {
        // Read before the edit so the comparison below is against the uid already stored, not the
        // one being written.
        val previous = uid()
        val edit = prefs.edit()
            .putString("uid", account.uid)
            .putString("account", account.account)
            .putString("nickname", account.nickname)
            .putString("plan_name", account.planName)
            .putLong("vip_exp", account.vipExp)
            .putLong("svip_exp", account.svipExp)
        // Session data is cleared only when a different user replaces an existing one: stored "a",
        // incoming "b" clears it; stored "" (first sign-in) or the same uid again keeps it.
        // Per-uid keys such as favorites are not touched because they are already separated by
        // uid.
        if (previous.isNotEmpty() && previous != account.uid) {
            edit
                .remove("device_token")
                .remove(LAN_BASE_KEY)
                .remove(LAN_SID_KEY)
                .remove(LAN_KEY_KEY)
                .remove(LICENSE_KEY)
                .remove(LICENSE_SIG_KEY)
                .remove(LICENSE_EXP_KEY)
                .remove(LICENSE_VIP_KEY)
                .remove(LICENSE_SVIP_KEY)
        }
        edit.apply()
    }

    fun updateAccount(account: Account) {
        // Refreshes profile fields only for the user already signed in with a token; it never
        // writes uid or token, so it cannot switch users or sign anyone in.
        if (token().isEmpty() || account.uid != uid()) return
        prefs.edit()
            .putString("account", account.account)
            .putString("nickname", account.nickname)
            .putString("plan_name", account.planName)
            .putLong("vip_exp", account.vipExp)
            .putLong("svip_exp", account.svipExp)
            .apply()
    }

    /**
     * Missing keys read as "", which the rest of the class treats as signed out or not set.
     */
    fun token(): String = prefs.getString("device_token", "") ?: ""
    fun uid(): String = prefs.getString("uid", "") ?: ""

    fun saveCloudBase(url: String) {
        prefs.edit().putString(CLOUD_BASE_KEY, url.trimEnd(*charArrayOf())).apply()
    }

    fun cloudBase(): String = prefs.getString(CLOUD_BASE_KEY, "") ?: ""

    fun saveCloudToken(token: String) {
        prefs.edit().putString(CLOUD_TOKEN_KEY, token).apply()
    }

    fun cloudToken(): String = prefs.getString(CLOUD_TOKEN_KEY, "") ?: ""

    /** 本地昵称：仅登录后存在；每 uid 存本地 prefs。 */
    fun localNickname(): String {
        val u = uid(); if (u.isEmpty()) return ""
        return prefs.getString("nickname_local_$u", "") ?: ""
    }

    /** 保存本地昵称（去空白、最多 20 字）；为空则清除。 */
    fun setLocalNickname(value: String) {
        val u = uid(); if (u.isEmpty()) return
        // Trims, then keeps at most 20 UTF-16 chars; "  abc  " is stored as "abc", and
        // whitespace-only input removes the key.
        val v = value.trim().take(20)
        val edit = prefs.edit()
        if (v.isEmpty()) edit.remove("nickname_local_$u") else edit.putString("nickname_local_$u", v)
        edit.apply()
    }

    /** 本地头像：每 uid 存 prefs 里的文件路径。 */
    fun avatar(): String {
        val u = uid(); if (u.isEmpty()) return ""
        val p = prefs.getString("avatar_$u", "") ?: ""
        // A stored path whose file has since disappeared reads as no avatar, although the key
        // itself stays.
        return if (p.isNotEmpty() && File(p).isFile) p else ""
    }

    fun setAvatar(path: String) {
        val u = uid(); if (u.isEmpty()) return
        // The path is stored as given; existence is only checked when reading.
        prefs.edit().putString("avatar_$u", path).apply()
    }

    fun clearAvatar() {
        val u = uid(); if (u.isEmpty()) return
        val p = prefs.getString("avatar_$u", "") ?: ""
        // Deletes the file before dropping the key; the delete result is ignored.
        if (p.isNotEmpty()) File(p).delete()
        prefs.edit().remove("avatar_$u").apply()
    }

    /** 背景墙纸：内置(builtin:NUM)/自定义(文件路径)，无则 ""；每 uid 存 prefs。 */
    fun wallpaperKey(): String {
        val u = uid(); if (u.isEmpty()) return ""
        return prefs.getString("wallpaper_$u", "") ?: ""
    }

    fun wallpaperPath(): String {
        val k = wallpaperKey()
        // Custom wallpaper only: builtin keys and paths whose file is gone yield "".
        return if (k.isNotEmpty() && !k.startsWith("builtin:") && File(k).isFile) k else ""
    }

    fun builtinWallpaper(): Int {
        val k = wallpaperKey()
        // "builtin:3" gives 3; "builtin:x", a file path or "" give -1.
        return if (k.startsWith("builtin:")) k.substringAfter(':').toIntOrNull() ?: -1 else -1
    }

    fun setWallpaperKey(key: String) {
        val u = uid(); if (u.isEmpty()) return
        // Setting any non-empty key also locks the wallpaper; setting "" unlocks it.
        prefs.edit()
            .putString("wallpaper_$u", key)
            .putBoolean("wallpaper_locked_$u", key.isNotEmpty())
            .apply()
    }

    fun wallpaperLocked(): Boolean {
        val u = uid(); if (u.isEmpty()) return false
        return prefs.getBoolean("wallpaper_locked_$u", false)
    }

    fun setWallpaperLocked(locked: Boolean) {
        val u = uid(); if (u.isEmpty()) return
        prefs.edit().putBoolean("wallpaper_locked_$u", locked).apply()
    }

    fun wallpaperIndex(): Int {
        val u = uid(); if (u.isEmpty()) return 0
        return prefs.getInt("wallpaper_index_$u", 0)
    }

    fun setWallpaperIndex(index: Int) {
        val u = uid(); if (u.isEmpty()) return
        prefs.edit().putInt("wallpaper_index_$u", index).apply()
    }

    fun clearWallpaper() {
        val u = uid(); if (u.isEmpty()) return
        val k = prefs.getString("wallpaper_$u", "") ?: ""
        // Only a custom wallpaper file is deleted, never a builtin one; the lock is reset but
        // wallpaper_index is left as is.
        if (k.isNotEmpty() && !k.startsWith("builtin:")) File(k).delete()
        prefs.edit().remove("wallpaper_$u").putBoolean("wallpaper_locked_$u", false).apply()
    }

    /** Mine 页风格：默认 obsidian；每 uid 存 prefs。 */
    fun mineStyle(): String {
        // Signed-out callers get the default without touching prefs.
        val u = uid(); if (u.isEmpty()) return "obsidian"
        return prefs.getString("mine_style_$u", "obsidian") ?: ""
    }

    fun setMineStyle(value: String) {
        val u = uid(); if (u.isEmpty()) return
        prefs.edit().putString("mine_style_$u", value).apply()
    }

    fun deviceId(): String {
        val existing = prefs.getString("device_id", "") ?: ""
        if (existing.isNotEmpty()) return existing
        // Generated once as 32 hex chars and reused afterwards; logout does not remove it, so it
        // survives sign-out.
        val value = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("device_id", value).apply()
        return value
    }

    fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun account(): Account? {
        val uid = uid()
        // No uid means no account; the remaining fields fall back to "" and 0.
        if (uid.isEmpty()) return null
        return Account(
            uid = uid,
            account = prefs.getString("account", "") ?: "",
            nickname = prefs.getString("nickname", "") ?: "",
            planName = prefs.getString("plan_name", "") ?: "",
            vipExp = prefs.getLong("vip_exp", 0),
            svipExp = prefs.getLong("svip_exp", 0),
        )
    }

    /**
     * Per-uid keys (favorites, cache index, wallpaper, avatar) and last_seen stay, so signing in
     * again as the same uid restores that data and timeTampered keeps its reference time.
     */
    fun logout() {
        prefs.edit()
            .remove("device_token")
            .remove("uid")
            .remove("account")
            .remove("nickname")
            .remove("plan_name")
            .remove("vip_exp")
            .remove("svip_exp")
            .remove(CLOUD_TOKEN_KEY)
            .remove(LICENSE_KEY)
            .remove(LICENSE_SIG_KEY)
            .remove(LICENSE_EXP_KEY)
            .remove(LICENSE_VIP_KEY)
            .remove(LICENSE_SVIP_KEY)
            .apply()
    }

    /**
     * Saving a license also stamps last_seen, giving timeTampered a fresh reference point.
     */
    fun saveLicense(license: License) {
        prefs.edit()
            .putString(LICENSE_KEY, license.lic)
            .putString(LICENSE_SIG_KEY, license.sig)
            .putLong(LICENSE_EXP_KEY, license.exp)
            .putLong(LICENSE_VIP_KEY, license.vipExp)
            .putLong(LICENSE_SVIP_KEY, license.svipExp)
            .putLong(LAST_SEEN_KEY, System.currentTimeMillis())
            .apply()
    }

    fun license(): License? {
        val lic = prefs.getString(LICENSE_KEY, "") ?: ""
        val sig = prefs.getString(LICENSE_SIG_KEY, "") ?: ""
        // Both the license text and its signature must be present; the numeric fields default to
        // 0.
        if (lic.isEmpty() || sig.isEmpty()) return null
        return License(
            lic = lic,
            sig = sig,
            exp = prefs.getLong(LICENSE_EXP_KEY, 0),
            vipExp = prefs.getLong(LICENSE_VIP_KEY, 0),
            svipExp = prefs.getLong(LICENSE_SVIP_KEY, 0),
        )
    }

    /** 记录最近一次时间，用于检测手机时间被往回调。 */
    fun touchSeen() {
        prefs.edit().putLong(LAST_SEEN_KEY, System.currentTimeMillis()).apply()
    }

    /** 当前时间明显早于最近一次记录时间（宽限 1 天）→ 疑似篡改。 */
    fun timeTampered(): Boolean {
        val last = prefs.getLong(LAST_SEEN_KEY, 0L)
        // With last = 1,000,000,000 ms, only a clock below 913,600,000 (a day earlier) is flagged;
        // smaller rollbacks pass, and a never-recorded time (0) is never flagged.
        return last > 0 && System.currentTimeMillis() < last - 24L * 60L * 60L * 1000L
    }

    /** 记住局域网会话。 */
    fun saveLan(lan: LanSession) {
        // The key may be empty; lan() does not require it.
        prefs.edit().putString(LAN_BASE_KEY, lan.baseUrl).putString(LAN_SID_KEY, lan.sid).putString(LAN_KEY_KEY, lan.key).apply()
    }

    fun lan(): LanSession? {
        val base = prefs.getString(LAN_BASE_KEY, "") ?: ""
        val sid = prefs.getString(LAN_SID_KEY, "") ?: ""
        // Base and sid are required, the key is optional and defaults to "".
        if (base.isEmpty() || sid.isEmpty()) return null
        return LanSession(base, sid, prefs.getString(LAN_KEY_KEY, "") ?: "")
    }

    // ---- 播放偏好 ----
    fun quality(): String = prefs.getString("quality", "standard") ?: ""
    fun setQuality(value: String) { prefs.edit().putString("quality", value).apply() }
    fun lyricTheme(): String = prefs.getString("lyric_theme", "gold") ?: ""
    fun setLyricTheme(value: String) { prefs.edit().putString("lyric_theme", value).apply() }
    fun lyricSize(): Int = prefs.getInt("lyric_size", 16)
    fun setLyricSize(value: Int) { prefs.edit().putInt("lyric_size", value).apply() }
    fun lyricColor(): String = prefs.getString("lyric_color", "") ?: ""
    fun setLyricColor(value: String) { prefs.edit().putString("lyric_color", value).apply() }
    fun lyricFont(): Int = prefs.getInt("lyric_font", 0)
    fun setLyricFont(value: Int) { prefs.edit().putInt("lyric_font", value).apply() }
    fun stem(): String = prefs.getString("stem", "mix") ?: ""
    fun setStem(value: String) { prefs.edit().putString("stem", value).apply() }
    fun playMode(): String = prefs.getString("play_mode", "order") ?: ""
    fun setPlayMode(value: String) { prefs.edit().putString("play_mode", value).apply() }

    // ---- 收藏（只存 songId，外加歌名快照） ----
    fun favorites(): MutableSet<String> {
        val u = uid(); if (u.isEmpty()) return mutableSetOf()
        // Copied into a new HashSet so callers can mutate it without altering the set instance
        // returned by getStringSet.
        return (prefs.getStringSet("" + u, emptySet()) ?: emptySet()).toHashSet()
    }

    fun isFavorite(songId: String): Boolean = favorites().contains(songId)

    fun toggleFavorite(song: Song): Boolean {
        val u = uid(); if (u.isEmpty()) return false
        val set = favorites()
        // remove returns true when the id was present; otherwise it is added. Absent id: remove
        // false, add, nowFav true; present id: removed, nowFav false.
        val nowFav = !set.remove(song.id).also { if (!it) set.add(song.id) }
        prefs.edit().putStringSet("" + u, set).apply()
        // 同存歌名快照
        val titles = runCatching { JSONObject(prefs.getString("fav_titles_$u", "{}") ?: "{}") }.getOrElse { JSONObject() }
        if (nowFav) titles.put(song.id, song.title) else titles.remove(song.id)
        prefs.edit().putString("fav_titles_$u", titles.toString()).apply()
        return nowFav
    }

    fun favoriteTitles(): Map<String, String> {
        val u = uid(); if (u.isEmpty()) return emptyMap()
        return try {
            val json = JSONObject(prefs.getString("fav_titles_$u", "{}") ?: "{}")
            // Every key of the snapshot object becomes a map entry with its string value.
            buildMap { json.keys().forEach { put(it, json.optString(it)) } }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // ---- 缓存索引（每 uid 存 prefs） ----
    fun cacheItems(): List<CacheItem> {
        val u = uid(); if (u.isEmpty()) return emptyList()
        // An unparseable index is treated as an empty cache.
        val arr = runCatching { JSONArray(prefs.getString("cache_$u", "[]") ?: "[]") }.getOrElse { return emptyList() }
        return (0 until arr.length()).mapNotNull {
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            // Missing fields fall back to "" and 0.
            CacheItem(o.optString(""), o.optString("title"), o.optString("quality"), o.optLong("size"), o.optLong("created"))
        }
    }

    @Throws(JSONException::class)
    fun putCacheItem(item: CacheItem) {
        val u = uid(); if (u.isEmpty()) return
        // Any entry with the same id is dropped and the new one appended, so each id appears at
        // most once and the most recently stored item is last.
        val list = cacheItems().filter { it.id != item.id } + item
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("", it.id).put("title", it.title).put("quality", it.quality).put("size", it.size).put("created", it.created))
        }
        prefs.edit().putString("cache_$u", arr.toString()).apply()
    }

    fun removeCacheItem(songId: String) {
        val u = uid(); if (u.isEmpty()) return
        val arr = JSONArray()
        // Must serialize with the same field names as putCacheItem, or cacheItems() will read the
        // rewritten entries back with defaults.
        cacheItems().filter { it.id != songId }.forEach {
            arr.put(JSONObject().put("", it.id).put("title", it.title).put("quality", it.quality).put("size", it.size).put("created", it.created))
        }
        prefs.edit().putString("cache_$u", arr.toString()).apply()
    }

    fun clearCacheIndex() {
        val u = uid(); if (u.isEmpty()) return
        // Resets only the index; cached files themselves are not deleted here.
        prefs.edit().putString("cache_$u", "[]").apply()
    }

    /**
     * Returns null when the song is not in the index.
     */
    fun cachedQuality(songId: String): String? = cacheItems().firstOrNull { it.id == songId }?.quality

    companion object {
        private const val CLOUD_BASE_KEY = "cloud_base"
        private const val CLOUD_TOKEN_KEY = "cloud_token"
        private const val LICENSE_KEY = "license"
        private const val LICENSE_SIG_KEY = "license_sig"
        private const val LICENSE_EXP_KEY = "license_exp"
        private const val LICENSE_VIP_KEY = "license_vip"
        private const val LICENSE_SVIP_KEY = "license_svip"
        private const val LAST_SEEN_KEY = "last_seen"
        private const val LAN_BASE_KEY = "lan_base"
        private const val LAN_SID_KEY = "lan_sid"
        private const val LAN_KEY_KEY = "lan_key"

        /** 连接码：evvator://auth?cloud=云端地址&qr=二维码id&secret=认领密钥&lan=http://主机:端口/api/SID&lk=局域网密钥 */
        fun parseAuth(raw: String): AuthScan? {
            val value = raw.trim()
            if (value.isEmpty()) return null
            val uri = Uri.parse(value)
            // Scheme and host compare case-insensitively; a code without a scheme or host is
            // rejected.
            if (!uri.scheme.equals("evvator", true) || !uri.host.equals("auth", true)) return null
            // The cloud address is optional and may be empty.
            val cloudBase = (uri.getQueryParameter("cloud") ?: "").trimEnd(*charArrayOf())
            val qrId = uri.getQueryParameter("qr") ?: ""
            val claimSecret = uri.getQueryParameter("secret") ?: ""
            // The QR id and claim secret are required; missing either rejects the whole code.
            if (qrId.isEmpty() || claimSecret.isEmpty()) return null
            val lanText = uri.getQueryParameter("lan") ?: ""
            val lanKey = uri.getQueryParameter("lk") ?: ""
            // The LAN part is optional: a missing or malformed lan address gives a null session
            // while the scan itself stays valid.
            val lan = parseHttp(lanText, lanKey)
            return AuthScan(cloudBase, qrId, claimSecret, lan)
        }

        // 局域网直连地址：只解析 scheme、host、port 与会话 id；查询参数里没有密钥时用传入的 key。
        private fun parseHttp(text: String, key: String = ""): LanSession? {
            if (text.isBlank()) return null
            val uri = Uri.parse(text)
            // Only http and https addresses are accepted; anything without a scheme is rejected.
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host ?: return null
            val segs = uri.pathSegments ?: return null
            // The path must start with api followed by the session id; further segments are
            // ignored.
            if (segs.size < 2 || segs[0] != "api") return null
            val sid = segs[1]
            if (sid.isBlank()) return null
            // A k query parameter on the LAN address wins over the separately passed lk key.
            var k = uri.getQueryParameter("k") ?: ""
            if (k.isBlank()) k = key
            val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
            return LanSession("$scheme://$host:$port", sid, k)
        }
    }
}
