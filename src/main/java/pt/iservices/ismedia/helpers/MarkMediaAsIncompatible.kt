package pt.iservices.ismedia.helpers

import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType

/**
 * Marks the media as non-playable and handles the fallback logic.
 */
internal suspend fun MediaProcessor.markMediaAsIncompatibleBlock(mediaId: Long) {
    // Mark the media as incompatible across all channels via channelsMap
    channelsMap.values.forEach { channel ->
        channel.contents?.find { it.id?.toLong() == mediaId }?.fileState = FileState.NOT_AVAILABLE
    }

    // Check current channel for any available media left
    val channel = _currentChannel.value ?: return
    // A null contents list counts as no playable media, so the channel is disabled.
    val hasActiveMediaLeft = channel.contents?.any { it.fileState == FileState.AVAILABLE } ?: false

    // Only the current channel is checked; other channels keep their state even if all their media
    // is now unavailable.
    if (hasActiveMediaLeft) {
        calculateNextChannel() // re-sort to reflect the incompatible state
    } else {
        // No playable media left in this channel — log and switch
        AppLoggerBridge.log(
            EventType.CRITICAL_CRASH,
            "Channel ${channel.idChannel} has no playable media left."
        )
        // The state is set before recalculating and signalling, so both run with it already in
        // place.
        channel.channelState = ChannelState.NOT_AVAILABLE
        calculateNextChannel()
        signalSwitchToNext()
    }
}
