/*
 * Forwards the ready channel to the listener, and does nothing while no listener is set.
 */
package pt.iservices.ismedia.helpers

import pt.iservices.ismedia.ws.model.Channel

internal fun MediaProcessor.notifyChannelReady(channel: Channel) {
    listener?.onChannelReady(channel)
}
