/*
 * Stand-in for Android itself: Robolectric hosts the app. It does the host's part and no more: binds
 * PlayerService as Android binds a MediaSessionService, launches MainActivity as the launcher would, and lets
 * the main looper run while the app's background work goes on.
 */
package com.evvator.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.evvator.ai.MainActivity
import com.evvator.ai.PlayerService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class AndroidHost : AutoCloseable {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<PlayerService>? = null
    private var activity: ActivityController<MainActivity>? = null

    fun launch(): MainActivity {
        val svc = Robolectric.buildService(PlayerService::class.java).create()
        service = svc
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java),
            svc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller
        idle()
        return controller.get()
    }

    /** Runs the main looper for ms of wall time, in small steps, so background work can finish. */
    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the main looper until the condition holds, at most timeoutMs. */
    fun until(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            idle(50)
        }
        return true
    }

    /** The user leaves the app for another screen (a settings page) and comes back. */
    fun leaveAndReturn() {
        activity?.pause()?.stop()?.restart()?.start()?.resume()
        idle()
    }

    override fun close() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        service?.destroy()
        service = null
    }
}
