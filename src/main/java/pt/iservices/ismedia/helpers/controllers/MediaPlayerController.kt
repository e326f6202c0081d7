/*
 * Keeps a media player device in sync with its backend. It requests configuration, periodic update
 * checks and channel content over Retrofit, and falls back to CacheController data when the device
 * is offline or periodic API calls are disabled. Channels go either to the legacy channel manager
 * or to MediaProcessor. A java.util.Timer calls getMachineUpdates every five minutes, and fast
 * mode swaps that timer for a ten-second FastUpdatesTask until stopFastUpdatesTask restores it.
 * The usual order is getConfiguration, which sets machineInfo, then getMachineUpdates, which calls
 * getMachineContent when the server reports updates. Per-request boolean flags stop a request from
 * overlapping itself, and globalProgress is shared by both channel listeners to drive the status
 * bar.
 */
package pt.iservices.ismedia.helpers.controllers

import android.content.Context
import android.view.View
import android.webkit.URLUtil
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.ContentProcessorType
import pt.iservices.ismedia.helpers.DeleteResult
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.getOrientationChangedAt
import pt.iservices.ismedia.helpers.SPreferences.isAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.rmMQTTServerHost
import pt.iservices.ismedia.helpers.SPreferences.setMQTTServerHost
import pt.iservices.ismedia.helpers.SPreferences.setOrientation
import pt.iservices.ismedia.helpers.SPreferences.setOrientationChangedAt
import pt.iservices.ismedia.helpers.UpdateAPK
import pt.iservices.ismedia.helpers.restartApp
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.cache.CacheController
import pt.iservices.ismedia.helpers.command.CommandManager
import pt.iservices.ismedia.helpers.listeners.DisplayNextChannel
import pt.iservices.ismedia.helpers.listeners.UpdateAPKVersionListener
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.mqtt.MqttManager
import pt.iservices.ismedia.helpers.views.HeaderView
import pt.iservices.ismedia.helpers.views.LoggerSidePanelView
import pt.iservices.ismedia.ws.ApiUtils
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.Version
import pt.iservices.ismedia.ws.model.machineIdentifier
import pt.iservices.ismedia.ws.model.toAppCommandList
import pt.iservices.ismedia.ws.model.responses.ApiResponse
import pt.iservices.ismedia.ws.model.responses.ConfigurationResponse
import pt.iservices.ismedia.ws.model.responses.MachineUpdatesResponse
import pt.norvatra.downloadmanager.DownloadManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Constructing it creates the download managers, registers the channel listeners in legacy mode
 * and starts the five-minute poll, so release has to be called to stop its timers.
 */
class MediaPlayerController(
    private val activity: MainActivity,
    private val mApkVersionListener: UpdateAPKVersionListener,
    internal val headerLogHandler: HeaderView.LogEventListener,
    private val mOnDisplayNextChannel: DisplayNextChannel,
    private val debugSidePanel: LoggerSidePanelView
) {

    /**
     * The regular poll. startUpdateTask and stopUpdatesTask create and clear the timer and its
     * task together.
     */
    private var updatesTimer: Timer? = null
    private var updatesTimerTask: TimerTask? = null
    /**
     * Fetches new APK builds. It is created without a callback, so its state is read through
     * isDownloadingApk.
     */
    private var apkDownloader: DownloadManager
    /**
     * Declared lateinit but assigned in the init block, so it is set before any other code can
     * reach it.
     */
    internal lateinit var downloadManager: DownloadManager
    /**
     * Created on the first downloadWallpaper call and reused afterwards.
     */
    private var wallpaperDownloader: DownloadManager? = null
    private var fastUpdatesTimer: Timer? = null
    private var fastUpdatesTimerTask: TimerTask? = null

    /**
     * These channel check timers are scheduled elsewhere. Here they are only stopped, by the stop
     * methods below and by release in legacy mode.
     */
    internal var chTimerTask: TimerTask? = null
    internal var chTimer: Timer? = null

    internal var chAllTimerTask: TimerTask? = null
    internal var chAllTimer: Timer? = null
    internal var chCounter = 0
    internal var isCheckingChannel = false

    /**
     * Re-entry guards. Each handling flag is set just before its request is enqueued and cleared
     * in that request's onFailure or finally block. A second call while a request is in flight
     * therefore returns at once. isFastRunSet marks an active fast run, and isPreparingConfig
     * blocks overlapping prepareFromConfigurationResponse calls.
     */
    private var handlingGetConfigCall = false
    private var handlingGetUpdatesCall = false
    private var handlingGetContentCall = false
    private var isFastRunSet = false
    private var isPreparingConfig = false

    /**
     * applicationContext is a getter with no backing field, so it can be read here even though it
     * is declared below this block.
     */
    init {
        downloadManager = DownloadManager(applicationContext, DownloadManagerCallback())
        apkDownloader = DownloadManager(applicationContext)

        // Only legacy mode uses channelManager listeners. In async mode, channels reach
        // MediaProcessor directly from prepareContentFromApiResponse.
        if (iSMedia.instance.contentProcessorType.isLegacy()) {
            iSMedia.instance.channelManager.setListeners(
                getChannelManagerStateChangeListener(),
                getChannelManagerUpdateListener()
            )
        }

        // The first poll runs five minutes after construction, not at once.
        startUpdateTask()
    }

    private val applicationContext: Context
        get() = iSMedia.instance.applicationContext

    val context: Context
        get() = activity.baseContext

    val isConnected: Boolean
        get() = ConnectionManager.isConnected()

    fun isAPIPeriodicCallsEnable(): Boolean {
        // Missing shared preferences count as disabled, which sends all three API calls down their
        // cache path.
        return ismedia_sharedPreferences?.isAPIPeriodicCallsEnable() ?: false
    }

    fun isDeviceLoggedIn(): Boolean {
        // The device counts as logged in once machineInfo exists. prepareFromConfigurationResponse
        // sets it from the configuration response.
        return iSMedia.instance.machineInfo != null
    }

    private fun startUpdateTask() {
        Timber.d("Stating new task...")
        // Does nothing while a timer already exists. This lets stopFastUpdatesTask call it without
        // stacking a second poll.
        if (updatesTimer == null) {
            updatesTimer = Timer()
            if (updatesTimerTask == null) {
                updatesTimerTask = object : TimerTask() {
                    override fun run() {
                        Timber.d( "Checking for device updates...")
                        // Runs on the Timer's own background thread, not the UI thread.
                        getMachineUpdates()
                    }
                }
                // Every 5 minutes
                updatesTimer?.schedule(
                    updatesTimerTask,
                    300000L,
                    300000L
                )
            }
        }
        Timber.d("New task: `${updatesTimerTask}`")
    }

    /**
     * Both the task and the Timer are cancelled and nulled. A cancelled java.util.Timer cannot
     * schedule again, so startUpdateTask must build a fresh one.
     */
    private fun stopUpdatesTask() {
        Timber.d("Stopping task: `${updatesTimerTask}`...")
        updatesTimerTask?.cancel()
        updatesTimerTask = null
        updatesTimer?.cancel()
        updatesTimer?.purge()
        updatesTimer = null
        Timber.d("Task stopped!")
    }

    fun setFastUpdatesTask() {
        // A second call during a run is ignored, so cTimeMillis and the time limit of the running
        // task are not reset.
        if (isFastRunSet) {
            return
        }
        // The five-minute poll is paused for the whole fast run; stopFastUpdatesTask starts it
        // again.
        stopUpdatesTask()
        isFastRunSet = true
        if (fastUpdatesTimer == null) {
            // false makes the Timer thread a non-daemon thread.
            fastUpdatesTimer = Timer(false)
            if (fastUpdatesTimerTask == null) {
                // Defaults to 2 hours when no time limit is set
                var timeLimit: Long = 7200000L
                // The run's start time: FastUpdatesTask measures the time limit from it.
                iSMedia.instance.cTimeMillis = Calendar.getInstance().timeInMillis
                val currentTimeStamp: Long = iSMedia.instance.cTimeMillis
                // Worked example: prepareFromConfigurationResponse turns a remainingFastMode of
                // 900 seconds into a timeLimit of 900000 ms, which is used here. A limit of 0
                // keeps the 7200000 ms default.
                if (iSMedia.instance.timeLimit > 0) {
                    timeLimit = iSMedia.instance.timeLimit
                }
                fastUpdatesTimerTask = FastUpdatesTask(currentTimeStamp, timeLimit, this)
                // The first check runs after 10 seconds, then one runs every 10 seconds.
                fastUpdatesTimer?.schedule(
                    fastUpdatesTimerTask,
                    10000L,
                    10000L
                )
            }
        }
    }

    /**
     * Clears the shared timeLimit and cTimeMillis so the next setFastUpdatesTask starts from its
     * defaults. It then restarts the regular poll before clearing isFastRunSet.
     */
    internal fun stopFastUpdatesTask() {
        Timber.d("Stopping `${fastUpdatesTimerTask}`...")
        fastUpdatesTimerTask?.cancel()
        fastUpdatesTimerTask = null
        fastUpdatesTimer?.cancel()
        fastUpdatesTimer?.purge()
        fastUpdatesTimer = null
        iSMedia.instance.timeLimit = 0
        iSMedia.instance.cTimeMillis = 0
        // startUpdateTask returns early while the regular timer still exists. Calling this when no
        // fast run is active therefore only resets the time fields.
        startUpdateTask()
        isFastRunSet = false
        Timber.d("Task stopped!")
    }

    fun getChannelManagerUpdateListener(): ChannelManager.ChannelManagerUpdateListener {
        // Each call returns a new listener with its own progress field; globalProgress stays
        // shared across them.
        return ChannelUpdateListener(this)
    }

    /**
     * Status bar percentage shared by both listeners. Channel callbacks raise it, and it is reset
     * to 0 when updates trigger a new content fetch, when everything is deleted, or when a zero
     * last-active time is reported.
     */
    private var globalProgress: Int = 0
    fun getChannelManagerStateChangeListener(): ChannelManager.ChannelStateChangeListener {
        return object : ChannelManager.ChannelStateChangeListener {
            /**
             * For each removed channel: if it is playing, move playback away from it; then delete
             * its media files and drop it from the manager's list. The app restarts after the
             * loop, even when the list was empty.
             */
            override fun onChannelsRemoved(unusedChannels: ArrayList<Channel>) {
                for (channel in unusedChannels) {
                    iSMedia.instance.channelManager.activeChannel?.let { activeChannel ->
                        if (channel.associationId == activeChannel.associationId) {
                            val nextChannel = iSMedia.instance.channelManager.getNextChannel()
                            // Switches only when a different channel is next. With no next
                            // channel, or the same one, the player is released and the manager's
                            // channels are reset, but only while the pager is running.
                            if (nextChannel != null && nextChannel.associationId != activeChannel.associationId) {
                                activity.runOnUiThread {
                                    mOnDisplayNextChannel.onDisplayNextChannel()
                                }
                            } else if (iSMedia.instance.isPagerRunning()) {
                                activity.releasePlayer()
                                iSMedia.instance.channelManager.resetManagerChannels()
                            }
                        }
                    }

                    // Deletes only the media that getMediaListFromThisChannelOnly returns for this
                    // channel. File.delete returns false for a missing file, and that result is
                    // only logged.
                    iSMedia.instance.channelManager.getMediaListFromThisChannelOnly(channel)
                        ?.let { channelMedias ->
                            for (media in channelMedias) {
                                val filePath = media.filePath
                                val isFileDeleted = File(filePath).delete()
                                Timber.d( "File at: `${filePath}` is deleted: `${isFileDeleted}`")
                            }
                        }

                    iSMedia.instance.channelManager.removeChannelFromList(channel)
                }
                context.restartApp()
            }

            override fun onChannelReady(channel: Channel, message: String) {
                // Each ready channel adds one channel's share, rounded up. With 4 channels the
                // share is ceil(100 / 4) = 25, so progress goes 0, 25, 50, 75, 100. A later call
                // at 100 or more sets it to exactly 100.
                val channels = iSMedia.instance.channelManager.channelsList.orEmpty()
                if (channels.isNotEmpty()) {
                    if (globalProgress < 100) {
                        globalProgress += ceil(100.0 / channels.size).roundToInt()
                    } else if (globalProgress >= 100) {
                        globalProgress = 100
                    }
                }
                // The bar's maximum is fixed at 100, and the player is asked to start with the
                // message that came with this channel.
                iSMedia.instance.mainActivity?.let { main ->
                    main.setStatusProgress(100, globalProgress)
                    main.toggleStatusBarVisibility(true)
                    main.onRequestPlayerStart(message)
                }
            }

            override fun onChannelOutdated(
                oldChannel: Channel,
                newChannel: Channel
            ) {
                // Playback leaves the old channel before its files are deleted, and only then is
                // the manager entry replaced by the new channel.
                handlePlayerDisplaying(oldChannel)
                deleteUnusedChannelMediaFiles(oldChannel)
                // With a null idChannel the old files are still deleted, but the manager keeps its
                // old entry.
                oldChannel.idChannel?.let {
                    iSMedia.instance.channelManager.updateChannel(it.toLong(), newChannel)
                }
            }

            override fun onChannelRemoved(channel: Channel) {
                Timber.d("Removing channel(`${channel.associationId}` - `${channel.idChannel}`) and all its contents(`${channel.contents?.size}`)")
                handlePlayerDisplaying(channel)
                deleteUnusedChannelMediaFiles(channel)
                iSMedia.instance.channelManager.removeChannelFromList(channel)
                // Recomputes the next-channel task once the channel is gone from the list.
                iSMedia.instance.channelManager.calculateNextChannelTask()
            }

            /**
             * Shared by onChannelOutdated and onChannelRemoved. It applies the same rule as the
             * inline check in onChannelsRemoved: switch to a different next channel, otherwise
             * release the player while the pager runs.
             */
            private fun handlePlayerDisplaying(unusedChannel: Channel) {
                iSMedia.instance.channelManager.activeChannel?.let { nowPlayChannel ->
                    if (unusedChannel.associationId == nowPlayChannel.associationId) {
                        val nextChannel = iSMedia.instance.channelManager.getNextChannel()
                        if (nextChannel != null && nextChannel.associationId != nowPlayChannel.associationId) {
                            activity.runOnUiThread { mOnDisplayNextChannel.onDisplayNextChannel() }
                        } else if (iSMedia.instance.isPagerRunning()) {
                            activity.releasePlayer()
                            iSMedia.instance.channelManager.resetManagerChannels()
                        }
                    }
                }
            }

            private fun deleteUnusedChannelMediaFiles(unusedChannel: Channel) {
                iSMedia.instance.channelManager.getMediaListFromThisChannelOnly(unusedChannel)
                    ?.let { channelMedias ->
                        for (media in channelMedias) {
                            val filePath = media.filePath
                            val isFileDeleted = File(filePath).delete()
                            Timber.d("File at: `${filePath}` is deleted: `${isFileDeleted}`")
                        }
                    }
            }
        }
    }

    fun deleteAllAndRestartApp() {
        globalProgress = 0
        // The player is released before any file is deleted.
        activity.releasePlayer()
        val fileList = this.existingContentFiles?.toList().orEmpty()
        // With nothing on disk the app restarts at once. Otherwise the delete result goes to
        // DeleteAllAndRestartAppHandler.
        if (fileList.isEmpty()) {
            Timber.d("No files to remove!")
            context.restartApp()
            return
        }
        Timber.d("Removing `${fileList.size}` files...")
        // DeleteAllAndRestartAppHandler receives the same file list along with the DeleteResult.
        deleteAllCachedFiles(fileList, DeleteAllAndRestartAppHandler(fileList, this))
    }

    /**
     * Keeps every content file that matches a media from getAllActiveMedias and deletes the rest.
     * Nothing happens when the content folder is empty or unreadable.
     */
    fun deleteUnusedCachedFiles() {
        val fileList = this.existingContentFiles?.toList().orEmpty()
        if (fileList.isEmpty()) {
            Timber.d("No files to process!")
            return
        }
         val prioritiesMedias =
             iSMedia.instance.channelManager.getAllActiveMedias()
        fileloop@ for (file in fileList) {
            val internalFilename = MediaUtils.getInternalFileNameByPath(file.absolutePath)
            // Names are compared on the text before the first dot, ignoring case. An internal name
            // of "intro.mp4" and a media named "Intro.MP4" both give "intro", so that file is
            // kept, while "intro2.mp4" would be deleted.
            val filename = internalFilename.split(".").firstOrNull().orEmpty()
            for (media in prioritiesMedias) {
                val name = media.name?.split(".")?.firstOrNull().orEmpty()
                if (name.equals(filename, true)) {
                    // One matching media is enough; the labelled continue skips the delete for
                    // this file.
                    continue@fileloop
                }
            }
            val isFileDeleted = file.delete()
            Timber.d("File at: `${file.path}` is deleted: `${isFileDeleted}`")
        }
    }

    private fun deleteAllCachedFiles(
        fileList: List<File>,
        onResult: (DeleteResult) -> Unit
    ) {
        // The deletion starts on the main thread through Dispatchers.Main.
        CoroutineScope(Dispatchers.Main).launch {
            // Fully qualified so it reaches the package-level function of the same name. An
            // unqualified call would resolve to this member and call itself.
            pt.iservices.ismedia.helpers.controllers.deleteAllCachedFiles(fileList, onResult)
        }
    }

    /**
     * Null when AppFolders.getFolderFiles returns null. Both callers turn that into an empty list.
     */
    private val existingContentFiles: Array<out File>?
        get() {
            val contentDir = AppFolders.getContentFolder()
            return AppFolders.getFolderFiles(contentDir.absolutePath)
        }

    fun getConfiguration(callback: ((Boolean) -> Unit)?) {
        // Ignored while a request is in flight, and the callback is not invoked in that case.
        if (handlingGetConfigCall) {
            return
        }

        Timber.d("Getting device configuration...")
        val isConnected = isConnected
        val isAPIEnable = isAPIPeriodicCallsEnable()
        // Offline or disabled path: the stored configuration is applied and the callback gets
        // true. With no cache it gets false. No request is sent, so the handling flag is never set
        // here.
        if (!isConnected || !isAPIEnable) {
            val message = buildString {
                append("Fail to get device configuration... ")
                appendLine("Connected: `$isConnected`")
                appendLine("API Enable: `$isAPIEnable`")
                appendLine("Checking local cache... ")
            }
            Timber.w(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
            val cache = CacheController.getConfigCache()
            if (cache != null) {
                Timber.d( "Found stored local cache... Request for device content ...")
                prepareFromConfigurationResponse(cache)
                callback?.invoke(true)
                return
            }
            callback?.invoke(false)
            return
        }

        // Set only right before enqueue, so none of the early returns above can leave it stuck at
        // true.
        handlingGetConfigCall = true
        ApiUtils.get().getContentConfiguration()
            .enqueue(object : Callback<ConfigurationResponse> {

                override fun onFailure(
                    call: Call<ConfigurationResponse>,
                    t: Throwable
                ) {
                    Timber.e(t, t.localizedMessage)
                    headerLogHandler.onLogEventState(
                        EventType.API_FAILURE,
                        t as Exception,
                        t.message.toString()
                    )
                    // On a transport failure onResponse never runs, so the callback and the flag
                    // release must happen here.
                    callback?.invoke(false)
                    handlingGetConfigCall = false
                }

                override fun onResponse(
                    call: Call<ConfigurationResponse>,
                    response: Response<ConfigurationResponse>
                ) {
                    try {
                        // On a non-2xx reply, the status message and the error body text are
                        // logged, then the method returns. The finally block still runs, so the
                        // callback gets false and the flag clears.
                        if (response.isSuccessful.not()) {
                            val message = response.message()
                            Timber.w(message)
                            AppLoggerBridge.log(EventType.API_FAILURE, message)
                            response.errorBody()?.let {
                                val message = it.string()
                                if (message != null) {
                                    Timber.w(message)
                                    AppLoggerBridge.log(
                                        EventType.API_FAILURE,
                                        message
                                    )
                                }
                            }
                            return
                        }
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            Timber.d( "Device configuration Found...")
                            // Cached as JSON before it is applied, so the stored copy remains even
                            // if prepareFromConfigurationResponse fails.
                            CacheController.storeCache(Gson().toJson(body))
                            prepareFromConfigurationResponse(body)
                        } else {
                            val message =
                                "Invalid response from API ... Check the response body"
                            Timber.w(message)
                            AppLoggerBridge.log(EventType.API_INVALID_RESPONSE, message)
                        }
                    } catch (e: Exception) {
                        val message =
                            e.localizedMessage ?: e.message ?: "Fail to get device configuration ..."
                        Timber.e( e, message)
                        AppLoggerBridge.log(EventType.API_FAILURE, message, e)
                    } finally {
                        // The callback receives the HTTP success flag, not whether the body was
                        // applied. A 2xx reply with a null body therefore also reports true.
                        callback?.invoke(response.isSuccessful)
                        handlingGetConfigCall = false
                    }
                }
            })
    }

    private fun prepareFromConfigurationResponse(body: ConfigurationResponse) {
        // A call made while another is still preparing returns without doing anything.
        if (isPreparingConfig) {
            return
        }
        isPreparingConfig = true
        try {
            // A non-empty host is saved and MQTT is reconfigured with it, asking to connect only
            // when MQTT is not already connected. An empty or missing host clears the stored host
            // and stops MQTT.
            val host = body.mqttServer.orEmpty()
            if (host.isNotEmpty()) {
                ismedia_sharedPreferencesEditor?.setMQTTServerHost(host)
                MqttManager.reconfigure(
                    applicationContext,
                    host = host,
                    connect = MqttManager.status().isConnected().not()
                )
            } else {
                ismedia_sharedPreferencesEditor?.rmMQTTServerHost()
                MqttManager.stop()
            }

            // Missing or empty priorities leave the current priorities untouched; otherwise they
            // go to the store that matches the processor type.
            body.priorities?.takeUnless { it.isEmpty() }?.let { priorities ->
                Timber.d( "Updating Channel/Media Priorities...")
                when (iSMedia.instance.contentProcessorType) {
                    ContentProcessorType.LEGACY -> {
                        iSMedia.instance.setPriorities(priorities)
                    }

                    ContentProcessorType.ASYNC -> {
                        MediaProcessor.setPriorities(priorities)
                    }
                }
            }

            // A response without machineInfo keeps the one already held, so a logged-in device
            // stays logged in.
            val machineInfo = body.machineInfo ?: iSMedia.instance.machineInfo
            iSMedia.instance.machineInfo = machineInfo
            if (machineInfo != null) {
                // The fallback is the current time in seconds, so 12345000 ms becomes 12345.
                val now = machineInfo.orientationChangedAt ?: (Calendar.getInstance().timeInMillis / 1000)

                // The orientation is applied only when it parses as an Int. Unlike
                // getMachineUpdates, this path does not compare against the stored timestamp, so
                // every configuration with a numeric orientation applies it and records the time.
                machineInfo.orientation
                    ?.toIntOrNull()
                    ?.let { newOrientation ->
                        ismedia_sharedPreferencesEditor?.setOrientation(newOrientation)
                        ismedia_sharedPreferencesEditor?.setOrientationChangedAt(now)
                        activity.runOnUiThread { activity.onOrientationChanged(newOrientation) }
                    }

                // View changes are posted with runOnUiThread.
                activity.runOnUiThread {
                    activity.headerView.setMachineIdentifier()
                }

                val summary = buildString {
                    append("App configuration:")
                    appendLine("Debug Mode: `${iSMedia.instance.debugMode}`")
                    appendLine("Fast Mode: `${iSMedia.instance.fastMode}`")
                }
                Timber.d( summary)
                activity.runOnUiThread {
                    debugSidePanel.visibility =
                        if (iSMedia.instance.debugMode) View.VISIBLE else View.GONE
                }
                // In fast mode, remainingFastMode is converted from seconds to milliseconds; a
                // missing value gives 0, which setFastUpdatesTask replaces with its two-hour
                // default. Any other mode ends a running fast run.
                if (iSMedia.instance.fastMode) {
                    iSMedia.instance.timeLimit =
                        TimeUnit.SECONDS.toMillis(machineInfo.remainingFastMode ?: 0)
                    iSMedia.instance.machineInfo?.fastMode = true
                    setFastUpdatesTask()
                } else {
                    stopFastUpdatesTask()
                }
            } else {
                // Reached only when neither the response nor memory holds machineInfo; the status
                // bar then shows the no-content texts.
                val message = "Invalid response from API ... Check the response body"
                Timber.w(message)
                AppLoggerBridge.log(EventType.API_INVALID_RESPONSE, message)
                activity.apply {
                    toggleStatusBarVisibility(true)
                    setStatusMessage(
                        this@MediaPlayerController.context.getString(R.string.string_status_toolbar_without_content_title),
                        this@MediaPlayerController.context.getString(R.string.string_status_toolbar_without_content_message)
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception while applying the configuration is reported to the header as
            // CACHE_ERROR.
            val message = e.localizedMessage
            Timber.e(e, message)
            headerLogHandler.onLogEventState(EventType.CACHE_ERROR, e, message)
        } finally {
            // Cleared in finally, so an exception cannot block later configuration calls.
            isPreparingConfig = false
        }
    }

    private fun checkIfVersionIsAvailable(apkVersion: Version): Version {
        iSMedia.instance.updateAPK = apkVersion
        val isAvailable = UpdateAPK.isAPKFileAvailable(apkVersion.apkPath.toString())
        if (isAvailable) {
            val apkFile = UpdateAPK.getVersionFile(apkVersion.apkPath.toString())
            apkVersion.filePath = apkFile.absolutePath
        }

        val message = buildString {
            append("Checking if APK version is available:")
            appendLine("New Version: `${apkVersion.appVersion} - ${apkVersion.appCode}`")
            appendLine("Stored at: `${apkVersion.filePath}`")
            appendLine("Is Available: `$isAvailable`")
        }
        Timber.d(message)
        AppLoggerBridge.log(EventType.INFORMATION, message)
        return apkVersion
    }

    fun isDownloadingApk(): Boolean {
        // Lets callers avoid starting a second APK download while one is running.
        return apkDownloader.isDownloading
    }

    fun downloadNewAPK(version: Version) {
        try {
            var apkPath = version.apkPath.orEmpty()
            if (apkPath.startsWith("http://", ignoreCase = true)) {
                apkPath = "https://" + apkPath.substring("http://".length)
            }
            // A missing or non-numeric id gets a random number, as it only tags the download.
            val idLong = version.id?.toLongOrNull() ?: UUID.randomUUID().mostSignificantBits
            // The file name is the text after the last slash. A URL ending in a slash gives an
            // empty name and is rejected below.
            val fileName = apkPath.split("/").last()
            val destination = AppFolders.getVersionFolder()
            val destinationPath = destination.absolutePath
            // A missing or non-numeric lenght becomes 0 before it is passed to the downloader as
            // fileLength.
            val contentLong = version.lenght?.toLongOrNull() ?: 0L
            // An invalid URL, file name or destination is logged through Timber only, and nothing
            // is queued.
            if (apkPath.isEmpty() || fileName.isEmpty() || destinationPath.isEmpty() || URLUtil.isNetworkUrl(apkPath).not()) {
                val message = buildString {
                    append("Fail to download New App Version...")
                    appendLine("Url: `$apkPath`")
                    appendLine("Filename: `$fileName`")
                    appendLine("Destination: `$destinationPath`")
                    appendLine("Expected Length: `${contentLong}`")
                }
                Timber.d(message)
                return
            }

            val message = buildString {
                append("Downloading New App Version...")
                appendLine("Url: `$apkPath`")
                appendLine("Filename: `$fileName`")
                appendLine("Destination: `$destinationPath`")
                appendLine("Expected Length: `${contentLong}`")
            }
            Timber.d(message)
            // The download is queued first and started afterwards.
            apkDownloader.addDownload(
                identifier = idLong,
                url = apkPath,
                filename = fileName,
                destination = destinationPath,
                fileLength = contentLong
            )
            apkDownloader.startDownload()
        } catch (e: Exception) {
            val message = e.localizedMessage ?: e.message ?: "Fail to download New App Version!"
            Timber.e(e, message)
            // Any exception here is logged as CRITICAL_CRASH rather than rethrown.
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, message, e)
        }
    }

    fun getMachineUpdates() {
        // Returns while an updates request is in flight.
        if (handlingGetUpdatesCall) {
            return
        }
        Timber.d("Checking device for updates...")
        val isConnected = isConnected
        val isAPIEnable = isAPIPeriodicCallsEnable()
        // Offline or disabled path: the cached updates are not replayed. Their presence only
        // triggers getMachineContent, which then takes its own cache path for channels.
        if (!isConnected || !isAPIEnable) {
            val message = buildString {
                append("Fail to check for device updates... ")
                appendLine("isConnected: `$isConnected`")
                appendLine("isAPIPeriodicCallsEnable: `$isAPIEnable`")
                appendLine("Checking local cache... ")
            }
            Timber.w(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
            val cache = CacheController.getUpdatesCache()
            if (cache != null) {
                Timber.d( "Found stored local cache... Request for device content ...")
                getMachineContent()
                return
            }
            return
        }

        // Updates need the machineInfo that configuration provides. The timer keeps retrying every
        // five minutes until it is set.
        if (isDeviceLoggedIn().not()) {
            val message = buildString {
                append("Cannot request API for device updates, as device is not logged-in...")
                append("Wait for the device configuration API response first")
                appendLine()
            }
            Timber.w(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
            return
        }

        handlingGetUpdatesCall = true
        ApiUtils.get().getMachineUpdates()
            .enqueue(object : Callback<MachineUpdatesResponse> {

                override fun onFailure(
                    call: Call<MachineUpdatesResponse>,
                    t: Throwable
                ) {
                    Timber.e(t, t.localizedMessage)
                    headerLogHandler.onLogEventState(
                        EventType.API_FAILURE,
                        t as Exception,
                        t.localizedMessage
                    )
                    handlingGetUpdatesCall = false
                }

                override fun onResponse(
                    call: Call<MachineUpdatesResponse>,
                    response: Response<MachineUpdatesResponse>
                ) {
                    try {
                        if (response.isSuccessful.not()) {
                            val message = response.message()
                            Timber.w(message)
                            AppLoggerBridge.log(EventType.API_FAILURE, message)
                            response.errorBody()?.let {
                                val message = it.string()
                                if (message != null) {
                                    Timber.w(message)
                                    AppLoggerBridge.log(
                                        EventType.API_FAILURE,
                                        message
                                    )
                                }
                            }
                            return
                        }
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            val message = buildString {
                                append("Device updates:")
                                appendLine("Has Updates: `${body.hasUpdates}`")
                                appendLine("Pending Commands: `${body.commands?.size}`")
                            }
                            Timber.d( message)

                            val wallpaperUrl = body.wallpaper_url.orEmpty()
                            // Only http or https URLs, as URLUtil.isNetworkUrl accepts them, start
                            // a wallpaper download.
                            if (wallpaperUrl.isNotEmpty() && URLUtil.isNetworkUrl(wallpaperUrl)) {
                                downloadWallpaper(wallpaperUrl)
                            }

                            // Commands from this response are queued only while MQTT is not
                            // connected.
                            if (MqttManager.status().isConnected().not()) {
                                val commands = body.commands.orEmpty().toAppCommandList()
                                if (commands.isNotEmpty()) {
                                    Timber.d( "Adding `${commands.size}` commands to queue!")
                                    CommandManager.addCommands(*commands.toTypedArray())
                                }
                            }

                            // The orientation applies only when the server timestamp is newer than
                            // the stored one. With 1000 stored, a body value of 1200 applies; a
                            // missing value counts as 0 and is never newer than a stored
                            // non-negative time.
                            var previousOrientationTimeStamp = 0L
                            ismedia_sharedPreferences?.let { sharedPreferences ->
                                previousOrientationTimeStamp = sharedPreferences.getOrientationChangedAt()
                            }
                            val currentOrientationTimeStamp = body.orientationChangedAt ?: 0L

                            body.orientation?.toIntOrNull()?.let { newOrientation ->
                                if (currentOrientationTimeStamp > previousOrientationTimeStamp) {
                                    ismedia_sharedPreferencesEditor?.setOrientation(newOrientation)
                                    ismedia_sharedPreferencesEditor?.setOrientationChangedAt(currentOrientationTimeStamp)
                                    activity.runOnUiThread { activity.onOrientationChanged(newOrientation) }
                                }
                            }

                            // Progress restarts at 0 before content is fetched again.
                            // getMachineContent has its own flag, so it runs even though this
                            // request's flag is still set.
                            if (body.hasUpdates) {
                                Timber.d( "Device has updates ... Request for device content ...")
                                globalProgress = 0
                                getMachineContent()
                            } else {
                                Timber.d( "Device does not have any updates ...")
                            }
                            // The updates cache is written on every successful body, whether or
                            // not it reports updates.
                            CacheController.storeUpdatesCache(response.body())
                        } else {
                            val message =
                                "Invalid response from API ... Check the response body and associated channels"
                            Timber.w(message)
                            AppLoggerBridge.log(EventType.NO_CONTENT, message)
                        }
                    } catch (e: Exception) {
                        val message =
                            e.localizedMessage ?: e.message ?: "Fail to check for device updates ..."
                        Timber.e(e, message)
                        AppLoggerBridge.log(EventType.API_FAILURE, message, e)
                    } finally {
                        // Cleared in finally, so an early return or an exception in the body
                        // handling cannot block the next poll.
                        handlingGetUpdatesCall = false
                    }
                }
            })
    }

    fun getMachineContent() {
        if (handlingGetContentCall) {
            return
        }
        Timber.d( "Getting device content...\nSafe Mode: `${iSMedia.instance.safeMode}`")

        val isConnected = isConnected
        val isAPIEnable = isAPIPeriodicCallsEnable()
        // Offline or disabled path: cached channels are applied if present; otherwise nothing
        // changes.
        if (!isConnected || !isAPIEnable) {
            val message = buildString {
                append("Fail to get device content... ")
                appendLine("isConnected: `$isConnected`")
                appendLine("isAPIPeriodicCallsEnable: `$isAPIEnable`")
                appendLine("Checking local cache... ")
            }
            Timber.w(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
            CacheController.getAPICache()?.let { channels ->
                Timber.d( "Found stored local cache... Request for device content ...")
                prepareContentFromApiResponse(channels)
            }
            return
        }

        // Same precondition as getMachineUpdates: no content request is sent before configuration
        // has set machineInfo.
        if (iSMedia.instance.machineInfo == null) {
            val message = "Could get content!\nReason: `machineInfo` is `null`"
            Timber.w(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
            return
        }

        handlingGetContentCall = true
        ApiUtils.get().getMachineChannels().enqueue(object : Callback<ApiResponse> {

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                Timber.e(t, t.localizedMessage)
                headerLogHandler.onLogEventState(
                    EventType.API_FAILURE,
                    t as Exception,
                    t.localizedMessage
                )
                // On a transport failure the finally block in onResponse never runs, so the flag
                // is released here.
                handlingGetContentCall = false
            }

            override fun onResponse(
                call: Call<ApiResponse>, response: Response<ApiResponse>
            ) {
                try {
                    if (response.isSuccessful.not()) {
                        val message = response.message()
                        Timber.w(message)
                        AppLoggerBridge.log(EventType.API_FAILURE, message)
                        response.errorBody()?.let {
                            val message = it.string()
                            if (message != null) {
                                Timber.w(message)
                                AppLoggerBridge.log(
                                    EventType.API_FAILURE,
                                    message
                                )
                            }
                        }
                        return
                    }
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val displayLink = body.machineDisplayLink.orEmpty().run {
                            if (contains("http")) {
                                return@run this
                            }
                            return@run "https://$this"
                        }
                        Timber.d("Machine Display Link: `$displayLink`")
                        // An empty channel list returns before the cache write, so the previously
                        // stored content stays in the cache.
                        if (body.channels.isNullOrEmpty()) {
                            val message = "Fail to get Channels for device `$machineIdentifier`!"
                            Timber.w(message)
                            AppLoggerBridge.log(EventType.API_INVALID_RESPONSE, message)
                            activity.apply {
                                toggleStatusBarVisibility(true)
                                setStatusMessage(
                                    this@MediaPlayerController.context.getString(R.string.string_status_toolbar_without_content_title),
                                    this@MediaPlayerController.context.getString(R.string.string_status_toolbar_without_content_message)
                                )
                            }
                            return
                        }
                        // The response is cached before it is applied, so the stored copy is kept
                        // even if applying it fails.
                        CacheController.storeCache(body)
                        activity.toggleStatusBarVisibility(true)
                        prepareContentFromApiResponse(body)
                    } else {
                        val message = "Invalid response from API ... Check the response body and associated channels"
                        Timber.w(message)
                        AppLoggerBridge.log(EventType.NO_CONTENT, message)
                    }
                } catch (e: Exception) {
                    val message = e.localizedMessage ?: e.message ?: "Fail to get device channels ..."
                    Timber.e(e, e.localizedMessage)
                    AppLoggerBridge.log(EventType.API_FAILURE, message, e)
                } finally {
                    handlingGetContentCall = false
                }
            }
        })
    }

    fun prepareContentFromApiResponse(responseBody: ApiResponse) {
        // A missing serverTime is stored as 0.
        iSMedia.instance.serverTime = responseBody.serverTime ?: 0L
        // A missing or empty channel list leaves the current content as it is.
        responseBody.channels?.takeUnless { it.isEmpty() }?.let { channels ->
            Timber.d("Updating Channels...")
            when (iSMedia.instance.contentProcessorType) {
                ContentProcessorType.LEGACY -> {
                    iSMedia.instance.channelManager.updateChannels(channels)
                }

                ContentProcessorType.ASYNC -> {
                    MediaProcessor.updateData(channels)
                }
            }
        }
    }

    private fun downloadWallpaper(url: String) {
        try {
            if (wallpaperDownloader == null) {
                // Unlike the other downloaders, this one is built with the activity's base
                // context.
                wallpaperDownloader = DownloadManager(context, WallpaperDownloadCallback())
            }
            // A call made during a download is dropped, and the next update poll tries again. The
            // identifier is always 0 and the file name is fixed, so each download targets the same
            // wallpaper file.
            if (wallpaperDownloader?.isDownloading == false) {
                wallpaperDownloader?.addDownload(
                    identifier = 0,
                    url = url,
                    filename = AppFolders.getWallpaperName,
                    destination = AppFolders.getWallpaperDir().absolutePath
                )
                wallpaperDownloader?.startDownload()
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Inner class, so it uses the outer globalProgress, activity and headerLogHandler; the
     * passed-in controller is used only to reach mOnDisplayNextChannel.
     */
    internal inner class ChannelUpdateListener(private val mediaPlayerController: MediaPlayerController) :
        ChannelManager.ChannelManagerUpdateListener {

        private var progress: Int = 0

        /**
         * The stored value is only kept up to date. globalProgress rises by one channel's share on
         * every call, whatever progress value arrives.
         */
        override fun onProgressUpdate(progress: Int) {
            if (this.progress != progress) {
                this.progress = progress
            }

            val channels = iSMedia.instance.channelManager.channelsList
            // Same stepping as in onChannelReady: with 4 channels each call adds 25, and a call at
            // 100 or more sets it to exactly 100.
            if (channels.orEmpty().isNotEmpty()) {
                if (globalProgress < 100) {
                    globalProgress += ceil(100.0 / channels?.size!!).roundToInt()
                } else if (globalProgress >= 100) {
                    globalProgress = 100
                }
            }

            iSMedia.instance.mainActivity?.let { activity ->
                activity.setStatusProgress(100, globalProgress)
                activity.toggleStatusBarVisibility(true)
            }
        }

        override fun onUpdateLastActiveTime(lastActiveTime: Long, message: String?) {
            val calendarInstance = Calendar.getInstance()
            calendarInstance.timeInMillis = lastActiveTime
            // A zero time means nothing has been synchronized yet, so progress is reset and
            // nothing is shown.
            if (lastActiveTime == 0L) {
                globalProgress = 0
                return
            }
            // Holds the shared progress at 100 once a sync time is known.
            if (globalProgress >= 100) {
                globalProgress = 100
            }
            var requestInfo = buildString {
                append("Last synchronized API call")
                appendLine(" ${calendarInstance.time}")
                append("Delivery channels functions under")
                append(" ${context.getString(R.string.app_name)}")
            }
            // An optional listener message is appended after the app name, separated by a space.
            if (message != null) {
                requestInfo = requestInfo.plus(" $message")
            }
            // Both the header log and the last-active display are updated on the UI thread.
            activity.runOnUiThread {
                headerLogHandler.onLogEventState(EventType.INFORMATION, null, requestInfo)
                mediaPlayerController.mOnDisplayNextChannel.onLastActiveTimeUpdated(calendarInstance)
            }
        }

        override fun onNoContent(message: String) {
            // No-content notices go to the header on the UI thread.
            activity.runOnUiThread {
                headerLogHandler.onLogEventState(EventType.NO_CONTENT, null, message)
            }
        }
    }

    /**
     * Cancels and nulls both the task and its Timer, so whichever code schedules channel checks
     * must create a new Timer next time.
     */
    fun stopChannelCheckTask() {
        Timber.d("Stopping task: `${chTimerTask}`...")
        chTimerTask?.cancel()
        chTimerTask = null
        chTimer?.cancel()
        chTimer?.purge()
        chTimer = null
        Timber.d("Task stopped!")
    }

    /**
     * Same pattern for the timer that checks all channels.
     */
    fun stopAllChannelsCheckTask() {
        Timber.d("Stopping task: `${chAllTimerTask}`...")
        chAllTimerTask?.cancel()
        chAllTimerTask = null
        chAllTimer?.cancel()
        chAllTimer?.purge()
        chAllTimer = null
        Timber.d("Task stopped!")
    }

    /**
     * stopFastUpdatesTask runs first because it restarts the regular poll; stopUpdatesTask then
     * cancels that poll, leaving no timer running. Channel check timers are stopped only in legacy
     * mode.
     */
    fun release() {
        try {
            stopFastUpdatesTask()
            stopUpdatesTask()
            if (iSMedia.instance.contentProcessorType.isLegacy()) {
                stopAllChannelsCheckTask()
                stopChannelCheckTask()
            }
        } catch (e: Exception) {
            val message = e.localizedMessage
                ?: e.message
                ?: "Fail to `MediaPlayerController`!"
            Timber.e(e, message)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, message, e)
        }
    }

    companion object {
        const val TAG: String = "MediaPlayerController"

        private const val MAX_RETRY_PER_CHECK_FOR_READY_CHANNEL_RUNNABLE = 50

        private fun showIntegrityCheckStatus(controller: MediaPlayerController) {
            val message =
                controller.context.resources.getString(R.string.action_check_files_integrity_pt)
            iSMedia.instance.mainActivity?.let {
                it.toggleStatusBarVisibility(true)
                it.setStatusMessage(message)
            }
        }
    }
}
