package com.syvebex.disableheadphone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

/*Launcher screen, also opened from the notification; its buttons send the same actions
 * to AudioRouteService as the notification's buttons.*/
class HomeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_notification)
        startServiceOnClick(R.id.btnDisableHeadphone, "ACTION_START_FOREGROUND_SERVICE")
        startServiceOnClick(R.id.btnResetDefault, "ACTION_RESET_OUTPUT_TO_DEFAULT")
        startServiceOnClick(R.id.btnClose, "ACTION_STOP_FOREGROUND_SERVICE")
    }

    //Start AudioRouteService with the given action when the button is clicked
    fun startServiceOnClick(buttonId: Int, action: String) {
        findViewById<View>(buttonId)!!.setOnClickListener {
            val serviceIntent = Intent(this, AudioRouteService::class.java)
            serviceIntent.action = action
            startService(serviceIntent)
        }
    }
}
