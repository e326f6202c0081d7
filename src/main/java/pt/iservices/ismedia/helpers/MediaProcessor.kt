package pt.iservices.ismedia.helpers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.DisplayInfo
import pt.iservices.ismedia.ws.model.Media
import pt.iservices.ismedia.ws.model.MediaPriority
import pt.norvatra.downloadmanager.DownloadItem
import pt.norvatra.downloadmanager.DownloadManagerV2

import timber.log.Timber

/**
 * Core engine for content orchestration.
 * Manages the lifecycle and scheduling logic for all channels.
 */
object MediaProcessor : BaseManager(), DownloadManagerV2.Callback {

    interface Callback {
        fun onChannelReady(channel: Channel)
        fun onProgressUpdate(downloadProgress: Int, globalProgress: Int, item: DownloadItem)
        fun onQueueFinished()
    }

    private const val TAG = "MediaProcessor"

    // --- State & Configuration ---
    internal var listener: Callback? = null
    /**
     * An empty list makes isChannelValidForCurrentTime false for every channel.
     */
    private var priorities: List<MediaPriority> = emptyList()

    // Stores the intended PlaylistOrder for each association ID
    private var channelsOrder: List<Long> = emptyList()


    // --- Channel Management Members ---
    internal val _currentChannel = MutableStateFlow<Channel?>(null)
    val currentChannel: StateFlow<Channel?> = _currentChannel.asStateFlow()

    // The next channel we are scheduled to switch to (calculated ahead of time)
    var nextChannelCandidate: Channel? = null
        private set

    // A map of ALL known channels indexed by their association ID for O(1) lookups.
    internal val channelsMap = java.util.concurrent.ConcurrentHashMap<Long, Channel>()

    // Guard to prevent multiple concurrent calculations of the next channel,
    // which could cause race conditions.
    private var isCalculatingNextChannel = false

    // Video decoding capabilities of this device.
    internal val videoConstraints = DeviceVideoInspector.getCapabilities(iSMedia.getInstance())

    // --- Getters/Setters ---
    internal val downloadManager: DownloadManagerV2 by lazy {
        DownloadManagerFactory()
    }
    fun getListener(): Callback? = listener
    fun setListener(listener: Callback?) {
        this.listener = listener
    }

    fun getPriorities(): List<MediaPriority> = priorities
    fun setPriorities(priorities: List<MediaPriority>) {
        this.priorities = priorities
    }


    // --- Public Methods ---
    fun updateData(
        newChannels: List<Channel>,
        newPriorities: List<MediaPriority>? = null
    ) {
        Timber.d("Updating `MediaProcessor` data...")

        // 1. Update Data
        priorities = newPriorities?:priorities

        // 2. Sync Channels Logic
        // This single method now handles Map building, Updates, New Downloads, and Integrity checks.
        syncChannels(newChannels)

        Timber.d("`MediaProcessor` data updated!")
    }

    fun signalSwitchToNext() {
        if (nextChannelCandidate != null && nextChannelCandidate?.channelState == ChannelState.READY_TO_PLAY) {
            _currentChannel.value = nextChannelCandidate
            calculateNextChannel()
        } else {
            // Safety mechanism: If player finished but no next override was calculated,
            // try to find a valid one immediately rather than leaving the user on the last frame.
            val current = _currentChannel.value

            if (current != null && current.channelState?.isReady == true){
                // Assigning the same object back does not emit, because StateFlow skips values
                // equal to the current one. Collectors keep what they already have.
                _currentChannel.value = current
            }else{
                _currentChannel.value = null
            }
            calculateNextChannel()
        }
    }

    // ✅ Override the current channel immediately
    fun setCurrentChannel(channel: Channel?) {
        _currentChannel.value = channel
    }

    fun release() {
        Timber.d("Releasing `MediaProcessor`...")

        // --- State Cleanup (Keep Alive Safe) ---
        // We MUST keep the downloadQueue so it can resume or continue if the app returns.
        // 1. Clear Channels (Logic rebuilds this on onCreate anyway)
        _currentChannel.value = null
        nextChannelCandidate = null
        channelsMap.clear()
        channelsOrder = emptyList()

        // 2. Clear Settings
        priorities = emptyList()

        // --- Manager & Engine Cleanup ---
        // 3. Stop the Download Engine (Pause work, but don't destroy data)
        downloadManager.release()
        // release() on the manager is followed by re-registering this object, so later download
        // callbacks still reach it.
        downloadManager.listener = this

        // 4. Clear Listeners
        listener = null

        Timber.d("`MediaProcessor` Released!")
    }

    // --- Centralized Channel Sync Logic ---
    /**
     * Handles the list of fetched channels.
     * @param newChannels The full list of channels that should currently exist.
     */
    fun syncChannels(newChannels: List<Channel>) {
        launchInSystem {
            syncChannelsBlock(newChannels)
        }
    }

    internal fun refreshChannelOrder() {
        try {
            channelsOrder =
                channelsMap.values.toList().sortedWith(
                    compareBy<Channel> { it.playlistOrder }.thenBy { it.associationId }
                ).map {
                    // associationId is converted with toLong(), so one non-numeric ID throws, and
                    // the previous order is kept. A null ID maps to 0L.
                    it.associationId?.toLong() ?: 0L
                }
            Timber.d("Channels order updated: `$channelsOrder`")
        }catch (exception: Exception) {
            val errorLabel = exception.localizedMessage ?: exception.message ?: "Fail to refresh channel order!"
            Timber.e(exception, errorLabel)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorLabel, exception)
        }
    }

    /**
     * Handles channels whose content has changed drastically.
     * Cleans up old media and updates the channel object in the Map.
     * @param oldChannel The old channel.
     * @param newChannel The new channel.
     * @param map The current map of channels.
     */
    internal suspend fun onChannelOutdated(
        oldChannel: Channel,
        newChannel: Channel,
        map: java.util.concurrent.ConcurrentHashMap<Long, Channel>
    ) {
        // A null or non-numeric ID does nothing: no files are deleted and the map is not updated.
        oldChannel.associationId?.toLongOrNull()?.let { chId ->
            // 1. Identify media to delete (Old media minus New media minus Media used by others)
            val mediaToDelete = getUnusedMediaBetweenVersions(oldChannel, newChannel, map)

            Timber.d("Found `${mediaToDelete.size}` unique media to delete.")

            // 2. Delete files from disk
            cleanupMedia(mediaToDelete)

            // 3. Update the Channel Object in the Map (In-Place update)
            updateChannel(chId, newChannel)
        }
    }

    /**
     * The stored object is mutated rather than replaced, so anyone holding it, including
     * _currentChannel, sees the new fields without a new emission. Name and associationId are
     * not copied; playlistOrder follows the copied displayInfo.
     */
    private suspend fun updateChannel(associationId: Long, newChannel: Channel) {
        // Update the object in the Map (In-Place update)
        val oldChannel = channelsMap[associationId]
        if (oldChannel != null) {
            Timber.d("Update channel `${oldChannel.associationId}` - `${oldChannel.name}`")

            oldChannel.displayInfo = newChannel.displayInfo
            oldChannel.displayType = newChannel.displayType
            oldChannel.contents = newChannel.contents
            oldChannel.updatedAt = newChannel.updatedAt
            // The state is taken from the new object, so a channel that was READY_TO_PLAY can drop
            // back to not ready here.
            oldChannel.channelState = newChannel.channelState
        } else {
            Timber.w("Update failed: Channel with ID $associationId not found in Map.")
        }
    }

    /**
     * Handles channels that were explicitly removed from the backend.
     * @param channels The list of channels to remove.
     * @param map The current map.
     */
    internal suspend fun cleanupChannels(
        channels: Array<Channel>,
        map: java.util.concurrent.ConcurrentHashMap<Long, Channel>
    ) {
        try {
            // 1. Remove from Map immediately
            channels.forEach { channelToRemove ->
                map.remove(channelToRemove.associationId?.toLongOrNull() ?: 0L)
            }

            // 2. Clean files that are no longer needed
            channels.forEach { channel ->
                Timber.d("CLEANUP: Removing media from channel `${channel.associationId}` - `${channel.name}`")
                Timber.d("CLEANUP: Finding unique media to delete from this channel...")

                // Find media in this specific channel that isn't used by any others
                val mediaToDelete = getMediaListFromThisChannelOnly(channel, map)

                Timber.d("CLEANUP: Found ${mediaToDelete.size} unique media to delete.")

                if (mediaToDelete.isNotEmpty()) {
                    cleanupMedia(mediaToDelete)
                }
            }
        }catch (exception: Exception){
            Timber.e(exception, exception.localizedMessage)
        }
    }

    private fun cleanupMedia(mediaToDelete: List<Media>) {
        if (mediaToDelete.isNotEmpty()) {
            try {
                Timber.d( "CLEANUP: Deleting media files...")
                // A missing file is skipped, and a failed delete is only logged. An exception
                // stops the remaining deletes.
                mediaToDelete.forEach { media ->
                    val file = File(media.filePath)
                    if (file.exists()) {
                        val deleted = file.delete()
                        Timber.d("CLEANUP: Deleted `${media.filePath}`: `$deleted`")
                    }
                }
                Timber.d( "CLEANUP: Done!")
            }catch (exception: Exception){
                Timber.e(exception, exception.localizedMessage)
            }
        }
    }

    /**
     * Returns the media of [channel] that is not used by any other channel in the provided map.
     */
    private suspend fun getMediaListFromThisChannelOnly(
        channel: Channel,
        map: java.util.concurrent.ConcurrentHashMap<Long, Channel>
    ): List<Media> {
        try {
            val mediaIdsInThisChannel =
                channel.contents?.toList() ?: return emptyList()
            // Get all media IDs being used by OTHER channels inside the map
            val allOtherMediaIds =
                map.values.filterNot {
                    it.associationId == channel.associationId }.flatMap { it.contents?.toList() ?: emptyList() }.mapNotNull { it.id }.toSet()

            // Find media that is in this channel but NOT in others
            return mediaIdsInThisChannel.filter { media ->
                media.id !in allOtherMediaIds
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            return emptyList()
        }
    }

    private fun getUnusedMediaBetweenVersions(
        oldChannel: Channel,
        newChannel: Channel,
        map: java.util.concurrent.ConcurrentHashMap<Long, Channel>
    ): List<Media> {
        try {
            val oldMedia = oldChannel.contents?.toList() ?: return emptyList()
            // Null IDs stay in these sets, so old media with a null ID is kept if any new or other
            // media also has a null ID. In getMediaListFromThisChannelOnly nulls are dropped, so
            // such media is always deleted there.
            val newMediaIds = newChannel.contents?.toList()?.map { it.id }?.toSet() ?: emptySet()

            //we calculate which IDs we should not delete because they are currently being used.
            //We look inside our entire 'map' of channels, but we only care about
            //the ones which have different association ID than the old channel version.
            val usedIds = map.values.filterNot {
                it.associationId == oldChannel.associationId //filter out the very same channel from the list (since we don't want to delete the actual channel we are updating)
            }.flatMap { otherChannel ->
                otherChannel.contents?.toList() ?: emptyList()//flatMap 'merges' all media lists into one flat list for easy checking.
            }.map { it.id }.toSet() // Keeps only the media IDs.

            // Example: old media IDs {1,2,3}, new {2}, another channel uses {3}, so only media 1
            // is deleted.
            return oldMedia.filter { it.id !in newMediaIds && it.id !in usedIds }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            return emptyList()
        }
    }

    internal suspend fun processMediaIntegrity(channels: List<Channel>) {
        withContext(Dispatchers.IO) {
            processMediaIntegrityBlock(channels)
        }
    }

    // --- Helpers ---
    internal suspend fun validateMedia(media: Media): Boolean {
        // Non-video media is always valid. A video is valid only if it has a path and the file
        // exists.
        if (media.fileType != FileType.Video)
            return true // Only check video health

        if (media.filePath.isEmpty()) {
            return false
        }

        // 1. Basic File Check
        val file = File(media.filePath)
        if (!file.exists()) return false

        return true
    }

    internal fun checkIfAnyChannelBecameReady() {
        // Create a list to hold channels we need to notify about
        val channelsToNotify = mutableListOf<Channel>()

        // 1. Iterate without synchronized block (assumes ConcurrentHashMap)
        for (channel in channelsMap.values) {
            if (channel.channelState != ChannelState.READY_TO_PLAY) {
                // Channels with null contents are skipped, but empty contents make all() true, so
                // an empty channel becomes READY_TO_PLAY.
                val isReady = channel.contents?.all { it.fileState == FileState.AVAILABLE } ?: continue

                Timber.d("Channel `${channel.name}` is now on STATE: `${channel.channelState}`!")

                if (isReady) {
                    // Update state
                    channel.channelState = ChannelState.READY_TO_PLAY

                    // Add to notification list
                    channelsToNotify.add(channel)

                    Timber.d("SUCCESS: Channel [`${channel.name}`] is fully downloaded and READY!")
                }
            }
        }

        if (channelsToNotify.isNotEmpty()) {
            channelsToNotify.forEach { notifyChannelReady(it) }

            // This is recalculated before choosing, so the channels that just became ready can be
            // picked as the candidate.
            calculateNextChannel()

            val candidate = nextChannelCandidate

            val current = _currentChannel.value

            if (current == null) {
                // CASE 1: Player is idle (Initial Start).
                // If we have a candidate, launch it. If not, launch the first channel that just became ready.
                if (candidate != null) {
                    Timber.i("AUTO-START: Playing scheduled candidate [`${candidate.name}`]")
                    _currentChannel.value = candidate
                } else {
                    // channelsToNotify is not empty here, so first() cannot throw.
                    val fallback = channelsToNotify.first()
                    Timber.w("WARNING: Candidate was null, but we have ready channels. Forcing fallback to [`${fallback.name}`] to avoid black screen!")
                    // The fallback also becomes the candidate, so a later signalSwitchToNext can
                    // switch to it.
                    nextChannelCandidate = fallback
                    _currentChannel.value = fallback
                }

            } else if (current.channelState != ChannelState.READY_TO_PLAY) {
                // CASE 2: Player is active but STUCK on a channel that is not ready.
                // We MUST force it to switch to something valid, ignoring the schedule.
                val fallback = candidate ?: channelsToNotify.first()

                Timber.i("FORCE REFRESH: Kicking stuck player with [`${fallback.name}`]")

                // Force UI update
                // Note: Setting null first ensures the Flow treats the new value as a change
                _currentChannel.value = null
                _currentChannel.value = fallback

            }
        }
    }

    /**
     * Calculates the next channel to play based on priority (media type) and recency.
     * Can be called on startup or after a playback cycle finishes.
     */
    fun calculateNextChannel() {
        // --- Guard Clause to prevent re-entry ---
        if (isCalculatingNextChannel) {
            return
        }
        isCalculatingNextChannel = true
        try {
            val calendar = java.util.Calendar.getInstance()
            val currentDayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK)

            // Step 1: Find potential candidates (including NOT READY yet)
            val candidates = mutableListOf<Channel>()

            // OPTIMIZATION: This list iteration is now safe without 'synchronized'
            // because channelsMap is a ConcurrentHashMap.
            channelsMap.values.forEach { channel ->
                // A valid channel for the current time is always a candidate, even if it's still being prepared.
                if (isChannelValidForCurrentTime(channel, calendar, currentDayOfWeek)){ //shallow check
                    candidates.add(channel)
                }
            }

            Timber.d("Found ${candidates.size} valid channels!")

            // Candidates are ordered by displayType, with string order and nulls first, then by
            // oldest updatedAt. The first ready one wins, and not-ready candidates are only passed
            // over.
            candidates.sortWith(compareBy<Channel> { it.displayType }.thenBy { it.updatedAt })

            val calculatedNextChannelCandidate: Channel? = candidates.firstOrNull {
                it.channelState == ChannelState.READY_TO_PLAY
            } ?: run {
                Timber.d("No scheduled channels ready. Falling back to Default (6/7) rotation.")
                getNextDefaultChannel()
            }

            Timber.d("Found `${calculatedNextChannelCandidate?.name}` candidate!")

            // 3. Update the candidate.
            // If the calculated candidate isn't ready, set it to null to avoid conflicts.
            nextChannelCandidate =
                calculatedNextChannelCandidate.takeIf { it?.channelState?.isReady == true }
        } finally {
            // --- Reset the guard flag ---
            isCalculatingNextChannel = false
        }

    }

    private fun getNextDefaultChannel(): Channel? {
        // The rotation follows channelsOrder. A channel added to the map after the last
        // refreshChannelOrder is not part of it.
        val validDefaultChannels = channelsOrder.mapNotNull {
            channelsMap[it]?.takeIf { channel -> (channel.displayType == "6" || channel.displayType == "7") && channel.channelState == ChannelState.READY_TO_PLAY }
        }

        if (validDefaultChannels.isEmpty()) return null

        val current = _currentChannel.value

        if (current == null) {
            return validDefaultChannels.first()
        }

        // Example: defaults [A,B,C]. If current is B, C is returned. If current is C, or is not a
        // default channel, A is returned.
        val currentIndex = validDefaultChannels.indexOfFirst { it.associationId == current.associationId }

        // If current channel not found or at the end, return the first
        if (currentIndex == -1 || currentIndex + 1 >= validDefaultChannels.size) {
            return validDefaultChannels.first()
        }

        return validDefaultChannels[currentIndex + 1]
    }

    /**
     * Checks if a channel's schedule allows it to be played at the current time.
     * 1. Checks if the channel's DisplayType (Priority) is currently allowed by Settings.
     * 2. Checks if the current Day of Week and Time match the channel's schedule.
     */
    private fun isChannelValidForCurrentTime(
        channel: Channel,
        cal: java.util.Calendar,
        dayOfWeek: Int
    ): Boolean {
        try {
            // A channel without displayInfo is never schedule-valid, so it can only play through
            // the default rotation.
            val displayInfo: DisplayInfo = channel.displayInfo?:return false

            // 1. Check Day of Week (Quick rejection)
            val isDayMatched = when (dayOfWeek) {
                java.util.Calendar.SUNDAY -> displayInfo.sunday == "1"
                java.util.Calendar.MONDAY -> displayInfo.monday == "1"
                java.util.Calendar.TUESDAY -> displayInfo.tuesday == "1"
                java.util.Calendar.WEDNESDAY -> displayInfo.wednesday == "1"
                java.util.Calendar.THURSDAY -> displayInfo.thursday == "1"
                java.util.Calendar.FRIDAY -> displayInfo.friday == "1"
                java.util.Calendar.SATURDAY -> displayInfo.saturday == "1"
                else -> false

            }

            if (!isDayMatched){
                return false
            }

            // 2. Validate Time Range
            val currentTimeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(cal.time)
            val currentDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)

            // Both ends are inclusive, and a window with start after end never matches: 22:00:00
            // to 02:00:00 is false at 23:00:00 and at 01:00:00.
            val isTimeMatched = checkIfItsTimeToPlay("HH:mm:ss", displayInfo.initialHour, displayInfo.endHour, currentTimeStr)
            val isDateMatched = checkIfItsTimeToPlay("yyyy-MM-dd", displayInfo.startDate, displayInfo.endDate, currentDateStr)

            // 3. Check Priority (Show these days, Show these hours, Show these days of week) against current channel requirements
            return priorities.any { priority ->
                priority.priority == channel.displayType?:"" &&
                    (priority.showHours == "1" == isTimeMatched) &&
                    (priority.showDays == "1" == isDateMatched) &&
                    (priority.showWeekDays == "1" == isDayMatched)
            }

        }catch (exception: Exception){
            Timber.e(exception, exception.localizedMessage)
            return false
        }
    }

    private fun checkIfItsTimeToPlay(
        pattern: String,
        startParam: String?,
        endParam: String?,
        currentParam: String
    ): Boolean {

        // A missing start or end means the range never matches.
        if (startParam.isNullOrEmpty() || endParam.isNullOrEmpty()) {
            return false
        }

        try {
            val format = SimpleDateFormat(pattern, Locale.getDefault())

            val startDate = format.parse(startParam)
            val endDate = format.parse(endParam)
            val currentDate = format.parse(currentParam)

            if (startDate != null && endDate != null && currentDate != null) {
                return !currentDate.before(startDate) && !currentDate.after(endDate)
            }
            return false

        } catch (e: Exception) {
            val errorLabel = "Invalid time/date format: Start: $startParam, End: $endParam. Pattern: $pattern"
            Timber.e(e, errorLabel)
            AppLoggerBridge.log(EventType.INVALID_TIME, errorLabel, e)
            return false
        }
    }

    fun isAnyChannelReady(): Boolean {
        try {
            // The values are copied first, so the check runs over a snapshot of the map.
            return channelsMap.values.toList().any { it.channelState == ChannelState.READY_TO_PLAY }
        }catch (exception: Exception){
            Timber.e(exception, exception.localizedMessage)
            return false
        }
    }

    fun markMediaAsIncompatible(mediaId: Long) {
        launchInSystem { markMediaAsIncompatibleBlock(mediaId) }
    }

    fun performSoftCleanup() {
        launchInSystem { performSoftCleanupBlock() }
    }

    fun getAssociatedChannels(): List<Channel> {
        // Convert the Map Values to a List.
        return channelsMap.values.toList()
    }

    internal fun createDownloadItem(media: Media): DownloadItem {
        return DownloadItem(
            identifier = media.id?.toLong() ?: 0,
            sourceUrl = media.getMediaUrl(),
            fileName = (media.name ?: "unknown").let { if (it.contains(".${media.fileFormat}")) it else "$it.${media.fileFormat}" },
            filePath = AppFolders.getContentFolder().absolutePath + "/",
            fileLength = media.fileSize?.toLongOrNull() ?: 0
        )
    }

    // --- DownloadManagerV2.Callback Overrides ---

    override fun onDownloadCompleted(item: DownloadItem) {
        // 1. Identify which channels were waiting for this specific media
        val waitingChannels = channelsMap.values.filter { channel ->
            channel.channelState != ChannelState.READY_TO_PLAY
        }

        // 2. Process each relevant channel
        waitingChannels.forEach { channel ->
            val mediaInChannel = channel.contents?.find { it.id?.toLong() == item.identifier }

            if (mediaInChannel != null) {
                mediaInChannel.fileSize = item.fileLength.toString()
                mediaInChannel.filePath = item.filePath + item.fileName

                // Verify state
                mediaInChannel.fileState = MediaUtils.checkIfFileExist(mediaInChannel)

                if (mediaInChannel.fileState == FileState.AVAILABLE) {
                    mediaInChannel.calculateMediaUIDuration()
                }
            }
        }

        checkIfAnyChannelBecameReady()
    }

    override fun onProgressUpdate(downloadProgress: Int, globalProgress: Int,item: DownloadItem) {
        Timber.d("Download Progress: $globalProgress%")

        listener?.onProgressUpdate(downloadProgress, globalProgress, item)
    }

    override fun onQueueFinished() {
        // This is called by the Manager only when the ENTIRE queue is empty.

        Timber.d("All Media downloads finished!")

        // We still forward the signal to the UI (e.g., to hide a master progress bar)
        listener?.onQueueFinished()

        // This only applies when nothing is playing. signalSwitchToNext recalculates again after
        // switching, so the following candidate is ready too.
        if (isAnyChannelReady() && _currentChannel.value == null) {
            calculateNextChannel()
            signalSwitchToNext()
        }
    }
}
