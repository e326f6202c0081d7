/*
 * Reacts to the channel manager finishing an update by making sure each channel's media files
 * exist locally, queuing missing ones on the controller's download manager, and polling until
 * every channel can play. onChannelManagerUpdateFinished either picks the next channel when all
 * are ready, or prepares each unready channel and starts a 60-second all-channels timer. That
 * timer runs checkIfChannelsAreReady, which hands the first unready channel to a 30-second
 * per-channel timer running checkIfChannelIsReady. The timers, their tasks, the attempt counter
 * and the isCheckingChannel flag all live on the MediaPlayerController, so they persist across
 * calls and timer runs. After 50 attempts the counter resets and the controller asks for device
 * content again.
 */
package pt.iservices.ismedia.helpers.controllers

import android.webkit.URLUtil

import java.util.Timer
import java.util.TimerTask

import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.helpers.enum_.ChannelState
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.Media

import timber.log.Timber

/**
 * Holds no state of its own; everything it changes, apart from the channel manager singleton and
 * the media and channel objects, is on the controller passed in.
 */
internal class MediaPlayerControllerChannelManagerListener( private val controller: MediaPlayerController ) : ChannelManager.ChannelManagerUpdateListener {

    /**
     * Runs once the channel manager has processed every channel. Any exception from the checks or
     * downloads below is caught and logged, so it never propagates back to the caller.
     */
    override fun onChannelManagerUpdateFinished( ) {

        Timber.d( "`ChannelManager` finished processing all channels" )

        Timber.d( "Checking if all channels are ready..." )

        try {
            //region `ALL READY`

            if( iSMedia.instance.channelManager.areAllChannelsReady() ) {

                // A channel is picked only when none is active, so an update that finishes while
                // something is playing does not replace it.
                if( iSMedia.instance.channelManager.activeChannel == null ) iSMedia.instance.channelManager.calculateNextChannelTask( )
            }
            //endregion
            //region `DOWNLOADING`
            else {

                val channels = iSMedia.instance.channelManager.channelsList

                if( channels != null ) {

                    for( channel in channels ) {

                        if( channel.channelState == ChannelState.READY_TO_PLAY ) continue

                        Timber.d( "Checking channel: `${channel.name}` with the ID: `${channel.idChannel}`..." )

                        prepareChannelContent( channel )

                        // Called once per unready channel, but the null checks inside create and
                        // schedule the timer only while chAllTimer is unset, so later calls leave
                        // the existing schedule alone.
                        setAllChannelsCheckTask( )
                    }
                }
            }
            //endregion
        }
        catch( e: Exception ) {
            Timber.e( e, e.localizedMessage )
        }
    }

    /**
     * Resolves each media's local path and file state, records them in the channel manager, and
     * queues downloadable files. A channel whose contents are null or empty is left untouched, and
     * no readiness check or download start happens for it.
     */
    private fun prepareChannelContent( channel: Channel) {

        Timber.d( "Preparing Channel `${channel.idChannel}` - `${channel.name}`..." )

        val medias = channel.contents ?: emptyList()

        if( medias.isNotEmpty() ) {

            //region `MEDIA LOOP`
            for( media in medias ) {

                //region `VALIDATIONS`

                if( (media.fileFormat ?: "").isEmpty() ) continue

                //endregion

                media.filePath = MediaUtils.mountFilePath( media )

                // An empty mounted path cannot be looked up locally, so the file is treated as
                // needing a download; otherwise the local file check decides the state.
                media.fileState = if( media.filePath.isEmpty() ) FileState.DOWNLOADABLE else MediaUtils.checkIfFileExist( media )

                // The new state and path are written back before branching, so the channel manager
                // has them even if the download below cannot be queued.
                iSMedia.instance.channelManager.changeMediaStateAndPath( media )

                when( media.fileState ) {

                    FileState.NOT_AVAILABLE -> {

                        val message = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.w( message )

                        AppLoggerBridge.log( EventType.FILE_NOT_AVAILABLE, message )
                    }
                    FileState.DOWNLOADABLE,
                    FileState.UNKNOWN -> {

                        val message = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.d( message )

                        AppLoggerBridge.log( EventType.INFORMATION, message )

                        if( ConnectionManager.isConnected() ) {

                            Timber.d( "Add to download queue..." )

                            // Queued media skips the offline warning below through continue.
                            downloadFile( media )

                            continue
                        }

                        // Reached only when offline; the media keeps its DOWNLOADABLE or UNKNOWN
                        // state, so a later checkIfChannelIsReady run can retry it.
                        val message2 = buildString {

                            append( "Cannot download media, device is not connected..." )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "File path: `${media.filePath}`" )
                            appendLine( )
                        }

                        Timber.w( message2 )

                        AppLoggerBridge.log( EventType.SERVER_NOT_REACHABLE, message2 )
                    }
                    else -> {

                        val message = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.d( message )

                        AppLoggerBridge.log( EventType.INFORMATION, message )
                    }
                }
            }
            //endregion

            iSMedia.instance.channelManager.checkIfChannelIsReady( channel )

            // Downloads queued in the loop above start only here, after the channel manager has
            // rechecked the channel; a download already running is left alone.
            if( !controller.downloadManager.isDownloading() ) {

                controller.downloadManager.startDownload()
            }
        }
    }

    /**
     * Queues one media file on the controller's download manager, or marks it NOT_AVAILABLE when
     * it cannot be queued.
     */
    private fun downloadFile( media: Media ) {

        // A missing or non-numeric id becomes 0 for the download entry.
        val mediaId     = media.id?.toLongOrNull() ?: 0L
        val mediaUrl    = media.mediaUrl
        val fileName    = media.name ?: ""
        val destination = AppFolders.contentFolder.absolutePath + "/"
        // A missing or non-numeric fileSize counts as 0 bytes.
        val bytes       = ( media.fileSize?.toLongOrNull() ?: 0L )
        // Integer division drops any remainder, so a file smaller than one Utils.MEGABYTES_FACTOR
        // unit gives a length of 0. This rounded length only feeds the space check; the exact byte
        // count goes to the download manager.
        val length : Long = bytes / Utils.MEGABYTES_FACTOR

        // destination always ends in a slash and so is never empty. URLUtil.isNetworkUrl accepts
        // only http and https URLs, so any other scheme falls to the failure branch.
        if( mediaUrl.isNotEmpty() && fileName.isNotEmpty() && destination.isNotEmpty() && URLUtil.isNetworkUrl( mediaUrl ) ) {

            //region `DOWNLOAD ALLOWED`
            if( Utils.isDownloadAllowed( length ) ) {

                val message = buildString {

                    append( "Add Media to Download Queue..." )
                    append( "Url: `${mediaUrl}`" )
                    appendLine( )
                    append( "Filename: `${fileName}`" )
                    appendLine( )
                    append( "Destination: `${destination}`" )
                    appendLine( )
                    append( "Expected Length: `${bytes}`" )
                    appendLine( )
                }

                Timber.d( message )

                // Passes the byte count, not the rounded length.
                controller.downloadManager.addDownload( mediaId, mediaUrl, fileName, destination, bytes )
            }
            //endregion
            //region `NO SPACE AVAILABLE`
            else {

                // Marking the media NOT_AVAILABLE takes it out of the retry path in
                // checkIfChannelIsReady, which only logs that state.
                updateMediaFromChannel( media, FileState.NOT_AVAILABLE )

                // Subtracts the exact byte count from the reported available storage; the result
                // is only logged.
                val missing = DeviceInfo.getDeviceAvailableStorage() - bytes

                val messageTitle = buildString {

                    append( "!!! STORAGE FULL !!!" )
                    append( "Storage: [ `$missing` < `500`MB ]" )
                    appendLine( )
                }

                Timber.w( messageTitle )

                AppLoggerBridge.log( EventType.NOT_ENOUGH_SPACE, messageTitle )

                // Besides the logs, the controller's header log handler is told about the full
                // storage.
                controller.headerLogHandler.onLogEventState( EventType.NOT_ENOUGH_SPACE, log = messageTitle )
            }
            //endregion
        }
        //region `ERROR WHILE DOWNLOAD`
        else {

            val message = buildString {

                append( "Fail to download Media..." )
                append( "URL: `${mediaUrl}`" )
                appendLine( )
                append( "Filename: `${fileName}`" )
                appendLine( )
                append( "Destination: `${destination}`" )
                appendLine( )
                append( "Expected Length: `${bytes}`" )
                appendLine( )
            }

            Timber.w( message )

            AppLoggerBridge.log( EventType.FILE_NOT_AVAILABLE, message )

            updateMediaFromChannel( media, FileState.NOT_AVAILABLE )
        }
        //endregion
    }

    /**
     * Creates a non-daemon timer that runs checkIfChannelsAreReady on its own thread after 60
     * seconds and then every 60 seconds.
     */
    private fun setAllChannelsCheckTask( ) {

        Timber.d( "Starting new task ..." )

        if( controller.chAllTimer == null ) {

            controller.chAllTimer = Timer( false )

            if( controller.chAllTimerTask == null ) {

                controller.chAllTimerTask = object : TimerTask( ) {
                    override fun run( ) { checkIfChannelsAreReady( ) }
                }

                controller.chAllTimer?.schedule( controller.chAllTimerTask, 60000L, 60000L )
            }
        }

        Timber.d( "New task: `${controller.chAllTimerTask}`" )
    }

    /**
     * Ids are parsed as Int here but as Long in downloadFile, so an id such as 3000000000 can be
     * queued for download yet is never updated by this method.
     */
    private fun updateMediaFromChannel( media: Media, state: FileState ) {

        // The id is rendered as text and parsed. A null or non-numeric id updates nothing, so no
        // exception reaches the channel timer's thread.
        "${media.id}".toIntOrNull( )?.let { iSMedia.instance.channelManager.updateMediaFileState( it, state ) }
    }

    /**
     * Polls one channel through checkIfChannelIsReady every 30 seconds, after an initial 30-second
     * wait, on the timer's own thread.
     */
    private fun startChannelCheckTask( channel: Channel ) {

        Timber.d( "Starting new task..." )

        if( controller.chTimer == null ) {

            controller.chTimer = Timer( )

            if( controller.chTimerTask == null ) {

                controller.chTimerTask = object : TimerTask( ) {
                    // The task captures the channel it was created for; while chTimer is set,
                    // later calls for other channels do not replace it.
                    override fun run( ) { checkIfChannelIsReady( channel ) }
                }

                controller.chTimer?.schedule( controller.chTimerTask, 30000L, 30000L )
            }
        }

        Timber.d( "New task: `${controller.chTimerTask}`" )
    }

    /**
     * Runs on the all-channels timer thread. Each run counts one attempt: while the counter is at
     * most 50 readiness is checked, and the run that raises it to 51 takes the timeout branch.
     */
    fun checkIfChannelsAreReady( ) {

        controller.chCounter++

        //region - `TIMEOUT` -
        if( controller.chCounter <= 50 ) {

            val message = buildString {

                append( "Checking channels state..." )
                append( "Attempt: `${controller.chCounter}` / `50`" )
                appendLine( )
            }

            Timber.d( message )

            //region `ALL READY`
            if( iSMedia.instance.channelManager.areAllChannelsReady() ) {

                val messageReady = buildString {

                    append( "All channels are ready...Calculate next channel to play..." )
                    appendLine( )
                }

                Timber.d( messageReady )

                // Both timers are stopped before choosing a channel, so neither keeps polling
                // channels that are already ready.
                controller.stopChannelCheckTask( )
                controller.stopAllChannelsCheckTask( )

                if( iSMedia.instance.channelManager.activeChannel == null ) iSMedia.instance.channelManager.calculateNextChannelTask( )
            }
            //endregion
            //region `DOWNLOADING`
            else {

                val channels = iSMedia.instance.channelManager.channelsList

                if( channels != null ) {

                    for( channel in channels ) {

                        // Only the first unready channel is handed to the per-channel timer. While
                        // isCheckingChannel is set the loop passes every channel without starting
                        // anything, since break is reached only after a task is started.
                        if( channel.channelState == ChannelState.READY_TO_PLAY ) continue

                        if( !controller.isCheckingChannel ) {

                            controller.isCheckingChannel = true

                            startChannelCheckTask( channel )

                            break
                        }
                    }
                }
            }
            //endregion
        }
        else {

            val message = buildString {

                append( "Timeout ... Fail to check channels state ... Attempts limit reached" )
                append( "Attempt: `${controller.chCounter}/50`" )
                appendLine( )
                append( "Resetting counter...")
                appendLine( )
                append( "Request for device content ..." )
                appendLine( )
            }

            Timber.w( message )

            AppLoggerBridge.log( EventType.INFORMATION, message )

            // This method resets the counter only here, so the next timer run starts again at
            // attempt 1.
            controller.chCounter = 0

            controller.getMachineContent( )
        }
        //endregion
    }

    /**
     * Runs on the per-channel timer thread. Walks the channel's media, retrying or rechecking
     * anything not yet settled, and marks the channel READY_TO_PLAY only when a full pass changes
     * nothing and no download is running.
     */
    fun checkIfChannelIsReady( channel: Channel ) {

        Timber.d( "Checking channel state...\nChannel: `${channel.name}` with ID: `${channel.idChannel}`" )

        val medias      = channel.contents ?: emptyList()
        // Starts true, and NOT_AVAILABLE media never clear it, so a channel can become ready with
        // files that will not be downloaded.
        var isReady     = true

        if( medias.isNotEmpty() ) {

            for( media in medias ) {

                when( media.fileState ) {

                    FileState.AVAILABLE -> {

                        val messageAvailable = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.d( messageAvailable )
                    }
                    FileState.NOT_AVAILABLE -> {

                        val message = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.d( message )
                    }
                    else -> {

                        val message = buildString {

                            append( "Media Status:" )
                            append( "Media: `${media.id}` - `${media.name}`" )
                            appendLine( )
                            append( "State: `${media.fileState}`" )
                            appendLine( )
                        }

                        Timber.d( message )

                        if( ConnectionManager.isConnected() ) {

                            when( media.fileType ) {

                                FileType.Site       -> {

                                    // A site has no file to fetch, so it is marked AVAILABLE at
                                    // once; isReady is still cleared, so readiness is confirmed on
                                    // the next pass when this media takes the AVAILABLE branch.
                                    media.fileState = FileState.AVAILABLE

                                    isReady = false
                                }
                                else                -> {

                                    // Unlike the offline branch, the rechecked state is not passed
                                    // to changeMediaStateAndPath here.
                                    media.filePath  = MediaUtils.mountFilePath( media )

                                    media.fileState = if( media.filePath.isEmpty() ) FileState.DOWNLOADABLE else MediaUtils.checkIfFileExist( media  )

                                    // Only DOWNLOADABLE media are queued; any other result of the
                                    // recheck waits for the next pass.
                                    if( media.fileState == FileState.DOWNLOADABLE ) { downloadFile( media ) }

                                    // Cleared even when the recheck now finds the file. Example: a
                                    // file that finished downloading since the last run is seen as
                                    // AVAILABLE now, and the channel counts it as ready 30 seconds
                                    // later.
                                    isReady = false
                                }
                            }
                        }
                        // Offline: re-check whether the file exists locally
                        else {

                            media.filePath  = MediaUtils.mountFilePath( media )

                            media.fileState = if( media.filePath.isEmpty() ) FileState.DOWNLOADABLE else MediaUtils.checkIfFileExist( media  )

                            when( media.fileState ) {

                                FileState.AVAILABLE -> {

                                    // Offline, a file found locally is recorded in the channel
                                    // manager and does not hold back the channel.
                                    iSMedia.instance.channelManager.changeMediaStateAndPath( media )
                                }
                                else -> {

                                    isReady = false
                                }
                            }
                        }
                    }
                }
            }

            //region - `DEVICE IS DOWNLOADING` -

            if( controller.downloadManager.isDownloading() ) {

                // While any download is running, the channel is left as it is and the timer tries
                // again on its next run; this return also skips the contents write at the end.
                return
            }
            //endregion
            //region - `MEDIAS ARE MISSING` -
            else if( !isReady ) {

                // Starts the downloads queued during this pass, then returns so the channel is
                // checked again on the next run.
                controller.downloadManager.startDownload()

                return
            }
            //endregion
            //region - `CHANNEL IS READY` -
            else {

                channel.channelState = ChannelState.READY_TO_PLAY

                val message = buildString {

                    append( "Channel State:" )
                    append( "Channel: `${channel.idChannel}` - `${channel.name}`" )
                    appendLine( )
                    append( "State: `${channel.channelState}`" )
                    appendLine( )
                }

                Timber.d( message )

                // Listeners are told of the ready channel with an empty second argument.
                iSMedia.instance.channelManager.mOnChannelStateListener?.onChannelReady( channel, "" )

                controller.stopChannelCheckTask( )

                // Clearing the flag lets the next checkIfChannelsAreReady run pass an unready
                // channel to startChannelCheckTask again.
                controller.isCheckingChannel = false
            }
            //endregion
        }

        // Reached on the ready path or when the channel has no media. A null contents list is
        // replaced by an empty one, and a channel with no media is never marked ready here.
        channel.contents = medias
    }
}
