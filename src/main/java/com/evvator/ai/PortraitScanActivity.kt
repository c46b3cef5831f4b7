/*
 * Reuses the barcode scanner's CaptureActivity and adds a back button in its top-start corner that
 * finishes the activity. The button is created in code, sized from dp, and added after
 * super.onCreate has set up the scanner's own views.
 */
package com.evvator.ai

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitScanActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val back = ImageButton(this).apply {
            setImageResource(R.drawable.ic_back)
            background = ContextCompat.getDrawable(context, R.drawable.bg_glass_icon)
            contentDescription = "返回"
            setOnClickListener { finish() }
            elevation = 8f
        }
        // Converts dp to pixels: at density 3.0 the button is 138 px square, with margins of 48 px
        // left and 54 px top.
        val density = resources.displayMetrics.density
        val size = (46 * density).toInt()
        val lp = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = (16 * density).toInt()
            topMargin = (18 * density).toInt()
        }
        // Added last to the content frame, so it draws over the scanner views that super.onCreate
        // already put there; the elevation also helps it stay on top.
        findViewById<FrameLayout>(android.R.id.content).addView(back, lp)
    }
}
