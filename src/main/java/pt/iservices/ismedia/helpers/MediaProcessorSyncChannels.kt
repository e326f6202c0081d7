package pt.iservices.ismedia.helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.ws.model.Channel
import timber.log.Timber

// region syncChannels
internal suspend fun MediaProcessor.syncChannelsBlock(channels: List<Channel>) {
    // Channels with a null associationId all share key 0, and for a repeated key the last channel
    // in the list wins.
    val newChannels = channels.associateBy { it.associationId?.toLong() ?: 0 }
    val channelsToBeDeleted = mutableListOf<Channel>()

    // Find removed or outdated channels
    this.channelsMap.forEach { (id, oldChannel) ->
        val newChannel: Channel? = newChannels[id]

        // Channel does not exist in new list
        if (newChannel == null) {
            oldChannel.channelState = ChannelState.REMOVED
            channelsToBeDeleted.add(oldChannel)
        }

        // Compare Channels
        else {
            // A missing or non-numeric updatedAt counts as 0, so it never makes a channel look
            // newer.
            val oldUpdatedAt: Long = oldChannel.updatedAt?.toLongOrNull() ?: 0
            val newUpdatedAt: Long = newChannel.updatedAt?.toLongOrNull() ?: 0

            // Only a strictly newer timestamp marks the channel OUTDATED; equal or older
            // timestamps leave it EQUAL.
            if (newUpdatedAt > oldUpdatedAt) {
                oldChannel.channelState = ChannelState.OUTDATED
                this.onChannelOutdated(oldChannel, newChannel, this.channelsMap)
            } else {
                oldChannel.channelState = ChannelState.EQUAL
            }
        }
    }

    // Add new channels to map
    newChannels.forEach { (id, newChannel) -> this.channelsMap.putIfAbsent(id, newChannel) }

    // Remove channels no longer present
    if (channelsToBeDeleted.isNotEmpty()) {
        Timber.d("CLEANUP: Removing unused channels...")
        // Removed ids are absent from newChannels, so the old entries are still here for cleanup.
        this.cleanupChannels(channelsToBeDeleted.toTypedArray(), map = this.channelsMap)

        Timber.d("CLEANUP: Done!")
    }

    this.refreshChannelOrder()
    this.processMediaIntegrity(this.channelsMap.values.toList())

    // The final block runs on the main thread only after all map and integrity work has finished.
    withContext(Dispatchers.Main, syncChannelsMainBlock())
}
// endregion syncChannels

// region syncChannelsMainBlock
/**
 * The main-thread finish of a sync: the ready check (which notifies the listener and starts a
 * channel when nothing plays yet), then the downloads queued by the integrity check are started.
 */
internal fun MediaProcessor.syncChannelsMainBlock(): suspend CoroutineScope.() -> Unit = {
    this@syncChannelsMainBlock.checkIfAnyChannelBecameReady()
    this@syncChannelsMainBlock.downloadManager.start()
}
// endregion syncChannelsMainBlock
