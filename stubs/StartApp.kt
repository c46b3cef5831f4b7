/*
 * The README's start: runs both stand-ins and MainActivity in Robolectric (its host) against them.
 * Points the app at this machine (stored cloud base, discovery address), launches it, and prints what the
 * first screen shows, with the sample account and a connect code to try.
 * Run: mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.evvator.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvator.ai.AppStore
import com.evvator.ai.LanDiscovery
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty(LanDiscovery.HOST_PROPERTY, "127.0.0.1")
        CloudStub().use { cloud ->
            ComputerStub(cloud.base, "13800000000", "music123").use { pc ->
                AndroidHost().use { host ->
                    AppStore(host.app).saveCloudBase(cloud.base)
                    println("cloud stand-in:    ${cloud.base}  (account 13800000000 / music123)")
                    println("computer stand-in: ${pc.base}  (uid ${pc.uid})")
                    println("connect code:      ${pc.connectCode()}")
                    val activity = host.launch()
                    println("first screen:")
                    texts(activity.window.decorView).forEach { println("  $it") }
                }
            }
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
