package tasks

import android.media.AudioManager
import com.syvebex.disableheadphone.AudioRouteService

/*Task posted by AudioRouteService which sets the speaker again one second later,
 * and so posts the next task, until the output is reset.*/
class ResetTask(val service: AudioRouteService, val audioManager: AudioManager) : Runnable {

    override fun run() {
        // A task that is no longer the service's last one was left posted by an earlier
        // disable, and a reset did not remove it.
        if (service.resetTask === this) {
            service.setSpeakerOutput(true, audioManager)
        }
    }
}
