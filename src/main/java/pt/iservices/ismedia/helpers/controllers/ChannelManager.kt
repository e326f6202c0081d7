package pt.iservices.ismedia.helpers.controllers

import pt.iservices.ismedia.helpers.AssociationIdComparator
import pt.iservices.ismedia.helpers.DisplayTypeComparator
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.Media
import timber.log.Timber

/**
 * Channel list of the legacy content engine (ContentProcessorType.LEGACY). It keeps the channels
 * of the last update, the active one and the next one to play, and reports channel changes to its
 * listeners. The live engine is MediaProcessor.
 */
class ChannelManager {

    interface ChannelStateChangeListener {
        fun onChannelsRemoved(unusedChannels: ArrayList<Channel>)
        fun onChannelReady(channel: Channel, message: String)
        fun onChannelOutdated(oldChannel: Channel, newChannel: Channel)
        fun onChannelRemoved(channel: Channel)
    }

    interface ChannelManagerUpdateListener {
        fun onProgressUpdate(progress: Int)
        fun onUpdateLastActiveTime(lastActiveTime: Long, message: String?)
        fun onNoContent(message: String)
    }

    var channelsList: ArrayList<Channel>? = null
        private set

    var activeChannel: Channel? = null

    private var nextChannel: Channel? = null

    private var stateChangeListener: ChannelStateChangeListener? = null
    private var updateListener: ChannelManagerUpdateListener? = null

    fun setListeners(stateChangeListener: ChannelStateChangeListener?, updateListener: ChannelManagerUpdateListener?) {
        this.stateChangeListener = stateChangeListener
        this.updateListener = updateListener
    }

    fun getNextChannel(): Channel? = nextChannel

    /**
     * New channels are added, channels with a newer updatedAt are reported outdated, and channels
     * missing from [channels] are reported removed.
     */
    fun updateChannels(channels: List<Channel>) {
        val current = channelsList ?: ArrayList<Channel>().also { channelsList = it }

        if (channels.isEmpty()) {
            updateListener?.onNoContent("No channels found for this device!")
        }

        val removed = ArrayList(current.filter { old -> channels.none { it.associationId == old.associationId } })
        removed.forEach { it.channelState = ChannelState.REMOVED }

        for (newChannel in channels) {
            val oldChannel = current.find { it.associationId == newChannel.associationId }
            if (oldChannel == null) {
                current.add(newChannel)
                checkIfChannelIsReady(newChannel)
            } else if ((newChannel.updatedAt?.toLongOrNull() ?: 0L) > (oldChannel.updatedAt?.toLongOrNull() ?: 0L)) {
                oldChannel.channelState = ChannelState.OUTDATED
                stateChangeListener?.onChannelOutdated(oldChannel, newChannel)
            } else {
                oldChannel.channelState = ChannelState.EQUAL
            }
        }

        if (removed.isNotEmpty()) {
            stateChangeListener?.onChannelsRemoved(removed)
        }

        updateListener?.onUpdateLastActiveTime(System.currentTimeMillis(), null)
    }

    /** Replaces the channel stored under [associationId] (0 for a channel without one). */
    fun updateChannel(associationId: Long, channel: Channel) {
        val list = channelsList ?: return
        val index = list.indexOfFirst { (it.associationId?.toLongOrNull() ?: 0L) == associationId }
        if (index >= 0) {
            list[index] = channel
            if (activeChannel?.associationId == channel.associationId) activeChannel = channel
            checkIfChannelIsReady(channel)
        } else {
            Timber.w("Update failed: Channel with ID $associationId not found.")
        }
    }

    fun removeChannelFromList(channel: Channel) {
        channelsList?.removeAll { it.associationId == channel.associationId }
        if (nextChannel?.associationId == channel.associationId) nextChannel = null
    }

    /** The media of [channel] that no other channel of the list uses. */
    fun getMediaListFromThisChannelOnly(channel: Channel): List<Media>? {
        val medias = channel.contents ?: return null
        val otherIds = channelsList.orEmpty()
            .filter { it.associationId != channel.associationId }
            .flatMap { it.contents.orEmpty() }
            .map { it.id }
            .toSet()
        return medias.filter { it.id !in otherIds }
    }

    fun getAllActiveMedias(): List<Media> = channelsList.orEmpty().flatMap { it.contents.orEmpty() }

    fun getMediaFromChannelManager(identifier: Long): Media? =
        getAllActiveMedias().find { it.id?.toLongOrNull() == identifier }

    /** Copies the state, path and size of [media] to every channel's entry of the same media. */
    fun changeMediaStateAndPath(media: Media) {
        channelsList.orEmpty().forEach { channel ->
            channel.contents?.filter { it.id == media.id }?.forEach {
                it.fileState = media.fileState
                it.filePath = media.filePath
                it.fileSize = media.fileSize
            }
            checkIfChannelIsReady(channel)
        }
    }

    fun areAllChannelsReady(): Boolean {
        val list = channelsList.orEmpty()
        return list.isNotEmpty() && list.all { it.channelState == ChannelState.READY_TO_PLAY }
    }

    /**
     * The next channel is the ready channel after the active one, by display type and then
     * association id; with no active channel the first ready one becomes active.
     */
    fun calculateNextChannelTask() {
        val ready = channelsList.orEmpty()
            .filter { it.channelState == ChannelState.READY_TO_PLAY }
            .sortedWith(AssociationIdComparator(DisplayTypeComparator()))

        val index = ready.indexOfFirst { it.associationId == activeChannel?.associationId }
        nextChannel = ready.getOrNull(index + 1) ?: ready.firstOrNull()

        if (activeChannel == null) {
            nextChannel?.let {
                activeChannel = it
                stateChangeListener?.onChannelReady(it, "Play channel `${it.name}`")
            }
        }
    }

    fun resetManagerChannels() {
        activeChannel = null
        nextChannel = null
    }

    fun release() {
        resetManagerChannels()
        channelsList = null
        stateChangeListener = null
        updateListener = null
    }

    private fun checkIfChannelIsReady(channel: Channel) {
        if (channel.channelState == ChannelState.READY_TO_PLAY) return
        val medias = channel.contents ?: return
        if (medias.isNotEmpty() && medias.all { it.fileState == FileState.AVAILABLE }) {
            channel.channelState = ChannelState.READY_TO_PLAY
            stateChangeListener?.onChannelReady(channel, "Channel `${channel.name}` is ready")
        }
    }
}
