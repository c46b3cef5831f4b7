/*
 * Runs an ExoPlayer inside a Media3 MediaSessionService so audio keeps playing in the background.
 * onCreate builds the player on a DefaultMediaSourceFactory over ZyDataSourceFactory, with music
 * audio attributes, audio-focus handling and a pause on headphone unplug, then wraps it in the one
 * MediaSession that onGetSession returns to every controller. onTaskRemoved stops the service when
 * nothing is set to play, and onDestroy releases the player before the session.
 */
package com.evvator.ai

import android.content.Intent

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Media3 后台播放服务：播放器交给 MediaSession 托管。
 */
class PlayerService : MediaSessionService() {

    /**
     * Null until onCreate runs and again after onDestroy; onGetSession returns it unchanged.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val mediaSourceFactory = DefaultMediaSourceFactory(ZyDataSourceFactory(this))
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        // 锁屏后保持 CPU 和网络唤醒，播放不断
        player.setWakeMode(C.WAKE_MODE_NETWORK)

        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 用户从最近任务划掉 app 时，如果没在播就该退了，不留僵尸服务
        val player = mediaSession?.player
        // Stops when there is no player, it is paused, or its playlist is empty; otherwise the
        // service stays up so playback continues after the task is swiped away.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        mediaSession?.run {
            // The player is read from the session and released first, and only then the session
            // itself.
            player.release()
            release()
        }
        // Cleared so a later onGetSession returns null instead of the released session.
        mediaSession = null
        super.onDestroy()
    }
}
