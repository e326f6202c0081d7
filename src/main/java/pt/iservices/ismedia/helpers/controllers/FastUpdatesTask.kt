package pt.iservices.ismedia.helpers.controllers

import java.util.Calendar
import java.util.TimerTask

import timber.log.Timber

class FastUpdatesTask(
    private val timeMillis: Long,
    private val apiTimeLimit: Long,
    private val controller: MediaPlayerController
) : TimerTask() {
    /**
     * Polling continues while the time since timeMillis stays within apiTimeLimit. With a 60000 ms
     * limit, the first run after one minute stops it.
     */
    override fun run() {
        val timeDiff = Calendar.getInstance().timeInMillis - timeMillis
        if (timeDiff <= apiTimeLimit) {
            Timber.d("Checking for device updates...")
            controller.getMachineUpdates()
        } else {
            Timber.d("Stopping fast updates...")
            controller.stopFastUpdatesTask()
        }
    }
}
