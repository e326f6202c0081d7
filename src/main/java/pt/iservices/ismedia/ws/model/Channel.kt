/*
 * Describes one channel as received as JSON through Gson, with its schedule in DisplayInfo and its
 * media in contents. Derived properties read from that data: playlistOrder parses the order text,
 * and playableContent keeps only media whose file state is AVAILABLE. channelState is runtime-only
 * state that Gson neither reads nor writes. changeContentState edits media on the channel
 * manager's active channel, which need not be the receiver.
 */
package pt.iservices.ismedia.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.iSMedia

class Channel(
        @SerializedName("associationId")
        val associationId: String? = "",
        @SerializedName("idChannel")
        var idChannel: String? = "",
        @SerializedName("name")
        var name: String? = "",
        @SerializedName("lastConnection")
        var lastConnection: String? = "",
        @SerializedName("displayType")
        var displayType: String? = "",
        @SerializedName("updatedAt")
        var updatedAt: String? = "",
        @SerializedName("displayInfos")
        var displayInfo: DisplayInfo? = null,
        @SerializedName("channelDisplayLink")
        var channelDisplayLink: String? = "",
        @SerializedName("contents")
        var contents: List<Media>? = null
) {
        /**
         * Marked transient, so Gson skips it by default; it starts as UNKNOWN after every parse
         * and is set only at runtime.
         */
        @Transient
        @Expose(serialize = false, deserialize = false)
        var channelState: ChannelState = ChannelState.UNKNOWN

        /**
         * The channel's place in the playlist, from displayInfos.channelOrder; null when missing
         * or not a number.
         */
        val playlistOrder: Int?
                get() = displayInfo?.channelOrder?.toIntOrNull()

        val playableContent: List<Media>
                get() {
                        // Built anew on every read; null contents give an empty list, so callers
                        // can iterate without null checks.
                        return this.contents?.filter { it.fileState == FileState.AVAILABLE }
                                ?: listOf()
                }

        fun changeContentState(mediaId: Long?, mediaState: FileState) {
                // Does nothing when no channel is active. Only media that are already AVAILABLE
                // are searched, and every one whose id matches is updated, not just the first.
                iSMedia.instance.channelManager.activeChannel?.let { activeChannel ->
                        activeChannel.playableContent.let {
                                if (it.isNotEmpty()) {
                                        for (media in it) {
                                                // A null id yields null here, so it matches only
                                                // when mediaId is also null.
                                                if (media.id?.toLong() == mediaId) {
                                                        media.fileState = mediaState
                                                }
                                        }
                                }
                        }
                }
        }
}
