package com.syvebex.disableheadphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import tasks.ResetTask

/*Service class which runs in foreground and handles all callbacks from notification
 * when start foreground or reset button is clicked or stop foreground
 * is called from notification drawer.*/
class AudioRouteService : Service() {

    /**
     * This holds the last posted task so that a reset can remove it from the handler.
     */
    var resetTask: ResetTask? = null

    // Create a Handler instance bound to the main looper.
    val handler = Handler(Looper.getMainLooper())

    // Delay in milliseconds (one second).
    val delayMillis: Long = 1000

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "ACTION_START_FOREGROUND_SERVICE" -> {
                    Toast.makeText(
                        this, "Headphone has been disabled. (Output set to speaker.)",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The layout is rebuilt on every start action, including taps on its own
                    // disable button.
                    val notificationLayout =
                        RemoteViews(packageName, R.layout.layout_notification)
                    notificationLayout.setOnClickPendingIntent(
                        R.id.btnDisableHeadphone,
                        createActionIntent("ACTION_START_FOREGROUND_SERVICE")
                    )

                    notificationLayout.setOnClickPendingIntent(
                        R.id.btnResetDefault,
                        createActionIntent("ACTION_RESET_OUTPUT_TO_DEFAULT")
                    )

                    notificationLayout.setOnClickPendingIntent(
                        R.id.btnClose,
                        createActionIntent("ACTION_STOP_FOREGROUND_SERVICE")
                    )

                    val notificationIntent = Intent(this, HomeActivity::class.java)

                    val pendingIntent =
                        PendingIntent.getActivity(
                            this, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        )

                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    //created a channel Id for versions 8 (oreo) and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val notificationChannel =
                            NotificationChannel(
                                "audio_route_101",
                                "audio_route_101",
                                NotificationManager.IMPORTANCE_DEFAULT
                            )
                        notificationManager.createNotificationChannel(notificationChannel)
                    }

                    // This channel id must match the one created above; on Android 8 and later the
                    // notification is not shown without that channel.
                    val builder = NotificationCompat.Builder(this, "audio_route_101")
                    val notification: Notification = builder
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContent(notificationLayout)
                        .setContentIntent(pendingIntent)
                        .build()

                    val notificationCompat = NotificationManagerCompat.from(this)
                    notificationCompat.notify(1, builder.build())

                    // This uses the same id 1 as the notify call above, so the service is tied to
                    // that one notification rather than adding a second.
                    startForeground(1, notification)

                    // get audio manager object
                    val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

                    setSpeakerOutput(true, audioManager)
                }
                "ACTION_RESET_OUTPUT_TO_DEFAULT" -> {
                    resetOutputToDefault()
                }
                "ACTION_STOP_FOREGROUND_SERVICE" -> {
                    // Output is reset before stopping, so the speaker setting and any pending task
                    // are cleared while the service still runs.
                    resetOutputToDefault()
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        // A restart can deliver a null intent, which the check above turns into a no-op.
        return super.onStartCommand(intent, flags, startId)
    }

    //Factory pattern used to create pending intent to be assigned to notification button
    fun createActionIntent(action: String): PendingIntent {
        val actionIntent = Intent(this, AudioRouteService::class.java)
        actionIntent.action = action
        // All three buttons share request code 0, but their PendingIntents stay distinct because
        // the intent actions differ.
        return PendingIntent.getService(
            this, 0,
            actionIntent, DEFAULT_FLAG
        )
    }

    //Function to handle audio output reset to default.
    fun resetOutputToDefault() {
        Toast.makeText(
            this, "Output has been reset to default.",
            Toast.LENGTH_SHORT
        ).show()

        // get audio manager object
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        setSpeakerOutput(false, audioManager)
    }

    //Handle output change between speaker and headphone by this function
    fun setSpeakerOutput(enabled: Boolean, audioManager: AudioManager) {
        // switch to communication mode before enabling the speakerphone, back to normal on reset
        audioManager.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL


        audioManager.isSpeakerphoneOn = enabled

        // Above Android 10, a delayed task is scheduled while the speaker is enabled
        // and cancelled when the output is reset.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (enabled) {
                resetTask = ResetTask(this, audioManager)
                // Above Android 10, each time the speaker is enabled a new ResetTask is stored and
                // posted to run one second later on the main thread.
                handler.postDelayed(resetTask!!, delayMillis)
            } else {
                if (resetTask != null) {
                    // The null check keeps the !! from throwing when output is reset before the
                    // speaker was ever enabled.
                    handler.removeCallbacks(resetTask!!)
                }
            }

        }
    }

    companion object {
        val DEFAULT_FLAG = 0
    }
}
