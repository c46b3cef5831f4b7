package com.evvator.ai

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Runs MainActivity as Android would: PlayerService bound, the app pointed at this machine. */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store: AppStore by lazy { AppStore(app) }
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

    /** Lets the main looper and background work run for a while, in small steps. */
    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
    }
}
