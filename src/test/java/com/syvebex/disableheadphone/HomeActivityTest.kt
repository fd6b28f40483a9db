/*
 * Checks that the app's launch intent opens HomeActivity and that each of its three buttons starts
 * AudioRouteService with the same action the notification uses. BUTTON_ACTIONS is top-level in
 * this package, so AudioRouteServiceTest reuses it for the notification's buttons.
 */
package com.syvebex.disableheadphone

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Each button of layout_notification, with the action that it sends to AudioRouteService
val BUTTON_ACTIONS = listOf(
    R.id.btnDisableHeadphone to "ACTION_START_FOREGROUND_SERVICE",
    R.id.btnResetDefault to "ACTION_RESET_OUTPUT_TO_DEFAULT",
    R.id.btnClose to "ACTION_STOP_FOREGROUND_SERVICE"
)

/*Starts the app as the launcher does, and taps its three buttons.*/
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherOpensHomeWhoseButtonsStartTheService() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test if no launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)

        // setup runs the activity through onCreate, which attaches the click listeners.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        for ((id, action) in BUTTON_ACTIONS) {
            activity.findViewById<Button>(id)!!.performClick()
            // nextStartedService removes the oldest started intent, so each loop pass sees only
            // its own click's intent.
            val started = shadowOf(activity).nextStartedService
            assertEquals(action, started.action)
            assertEquals(AudioRouteService::class.java.name, started.component!!.className)
        }
    }
}
