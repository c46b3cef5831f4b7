package com.evvator.ai

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startWithoutAccountShowsLoginPage() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pageLogin).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainRoot).visibility)
    }
}
