package com.evvator.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * 封面：先看本机磁盘（下载过的歌离线也有封面），没有再向电脑要，要到后存盘。
 * 回调总在主线程；没有封面时回调 null。
 */
class CoverLoader(context: Context, private val lanApi: LanApi) {

    private val dir = File(context.filesDir, "covers")
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(2)
    /** 电脑说没有封面的歌，本次运行不再问。 */
    private val missing = HashSet<String>()

    fun load(lan: LanSession?, token: String?, songId: String, cb: (Bitmap?) -> Unit) {
        pool.execute {
            val file = File(dir, Uri.encode(songId) + ".img")
            var bitmap = if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
            if (bitmap == null && lan != null && token != null && synchronized(missing) { songId !in missing }) {
                val bytes = runCatching { lanApi.fetchCover(lan, token, songId) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) {
                    synchronized(missing) { missing.add(songId) }
                } else {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap != null) runCatching { dir.mkdirs(); file.writeBytes(bytes) }
                }
            }
            main.post { cb(bitmap) }
        }
    }
}
