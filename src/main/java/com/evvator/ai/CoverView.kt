package com.evvator.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 圆形封面：有图画图，没图画歌名首字。 */
class CoverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var letter = "♪"
    private var cover: Bitmap? = null
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.gold) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.bg)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val image = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTitle(title: String) {
        letter = title.trim().take(1).ifEmpty { "♪" }
        invalidate()
    }

    fun setCover(bitmap: Bitmap?) {
        cover = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f
        val cx = width / 2f
        val cy = height / 2f
        val bmp = cover
        if (bmp == null) {
            canvas.drawCircle(cx, cy, r, disc)
            text.textSize = r
            canvas.drawText(letter, cx, cy - (text.descent() + text.ascent()) / 2, text)
            return
        }
        val scale = 2 * r / minOf(bmp.width, bmp.height)
        image.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply {
                setScale(scale, scale)
                postTranslate(cx - bmp.width * scale / 2, cy - bmp.height * scale / 2)
            })
        }
        canvas.drawCircle(cx, cy, r, image)
    }
}
