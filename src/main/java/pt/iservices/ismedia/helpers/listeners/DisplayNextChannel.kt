package pt.iservices.ismedia.helpers.listeners

import java.util.Calendar
import timber.log.Timber

/**
 * No channel is passed, so the implementer picks the next available one itself.
 */
interface DisplayNextChannel {
    /**
     * Notifica quando deve mostrar o próximo canal disponível.
     */
    fun onDisplayNextChannel()

    /**
     * Tells the time of the last channel synchronisation (legacy ChannelManager path).
     */
    fun onLastActiveTimeUpdated(lastActiveTime: Calendar) {
        Timber.d("Last active time: `${lastActiveTime.time}`")
    }
}
