/*
 * Drives AudioRouteService under Robolectric by calling onStartCommand directly with action
 * intents and then advancing the main looper's clock. It checks the toasts, the foreground
 * notification, the audio mode and the speakerphone state. JUnit builds a new test instance for
 * each test, so each test gets a fresh service and AudioManager from the two fields below. The
 * tests cover disable, the speaker coming back after one second, reset after repeated disables,
 * close, and missing or unknown actions.
 */
package com.syvebex.disableheadphone

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRouteServiceTest {

    val service = Robolectric.setupService(AudioRouteService::class.java)
    val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun send(action: String?) {
        // A null action sends a null intent, which the system can pass to a restarted service;
        // flags are 0 and startId is 1.
        service.onStartCommand(action?.let { Intent(it) }, 0, 1)
    }

    fun waitSeconds(seconds: Long) {
        // idleFor runs every posted runnable whose delay ends within the given time, so
        // ResetTask's one-second reposts actually execute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun disableShowsOngoingNotificationAndSetsSpeaker() {
        send("ACTION_START_FOREGROUND_SERVICE")

        assertEquals("Headphone has been disabled. (Output set to speaker.)", ShadowToast.getTextOfLatestToast())
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notificationManager.getNotificationChannel("audio_route_101"))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(HomeActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // contentView is RemoteViews, so apply inflates it into real views whose buttons can be
        // clicked.
        val content = notification.contentView.apply(service, FrameLayout(service))
        for ((id, action) in BUTTON_ACTIONS) {
            content.findViewById<View>(id)!!.performClick()
            // Each click should start the service with the same action that HomeActivity sends for
            // that button.
            assertEquals(action, shadowOf(service.application).nextStartedService.action)
        }

        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun speakerTurnedOffElsewhereComesBackWithinASecond() {
        send("ACTION_START_FOREGROUND_SERVICE")
        // This stands in for another app turning the speaker off; the ResetTask chain should set
        // it again within one second.
        audioManager.isSpeakerphoneOn = false
        waitSeconds(1)
        assertTrue(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun resetTurnsSpeakerOffForGoodAfterTwoDisables() {
        send("ACTION_START_FOREGROUND_SERVICE")
        // Two disables leave two tasks posted, and ResetTask runs only if it is still the
        // service's last task, so the earlier one does nothing.
        send("ACTION_START_FOREGROUND_SERVICE")
        send("ACTION_RESET_OUTPUT_TO_DEFAULT")

        assertEquals("Output has been reset to default.", ShadowToast.getTextOfLatestToast())
        assertFalse(audioManager.isSpeakerphoneOn)
        // Three seconds covers several one-second reposts, so the speaker staying off shows that
        // no task is still turning it on.
        waitSeconds(3)
        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun closeResetsOutputAndStopsService() {
        send("ACTION_START_FOREGROUND_SERVICE")
        send("ACTION_STOP_FOREGROUND_SERVICE")
        waitSeconds(3)

        assertFalse(audioManager.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun nullIntentUnknownActionAndEarlyResetLeaveSpeakerOff() {
        // None of these three inputs may turn the speaker on, even after waiting.
        send(null)
        send("SOMETHING_ELSE")
        send("ACTION_RESET_OUTPUT_TO_DEFAULT")
        waitSeconds(3)
        assertFalse(audioManager.isSpeakerphoneOn)
    }
}
