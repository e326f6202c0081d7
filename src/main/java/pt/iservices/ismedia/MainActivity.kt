/*
 * Runs the full-screen player screen. While idle it shows a pulsing logo; a status bar shows
 * download progress and messages; a channel's playable media go to a MediaPlaybackAdapter, which
 * swaps one fragment at a time into the container. Channels arrive from ChannelManager's active
 * channel in LEGACY mode or from the MediaProcessor.currentChannel flow in ASYNC mode, and the
 * adapter callback decides at the end of each media whether to advance, loop or switch channel.
 * Connection changes trigger a one-shot configuration and content request through the shared
 * MediaPlayerController, armed again after each reconnect. The activity registers itself as
 * iSMedia.mainActivity in onStart, sets the connection callback there and the processor listener
 * in onResume, and clears both in onPause.
 */
package pt.iservices.ismedia

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import pt.iservices.ismedia.adapters.MediaPlaybackAdapter
import pt.iservices.ismedia.dialogs.DeviceDialogFragment
import pt.iservices.ismedia.dialogs.ScreenCalibrationDialogFragment
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.ContentProcessorType
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.getOrientationChangedAt
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.checkPermissions
import pt.iservices.ismedia.helpers.controllers.MediaPlayerController
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.hideSystemBars
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.setBehindSystemNotchAre
import pt.iservices.ismedia.helpers.setupFullScreenActivity
import pt.iservices.ismedia.helpers.toast
import pt.iservices.ismedia.helpers.tsnack
import pt.iservices.ismedia.helpers.turnScreenOn
import pt.iservices.ismedia.helpers.listeners.DisplayNextChannel
import pt.iservices.ismedia.helpers.listeners.UpdateAPKVersionListener
import pt.iservices.ismedia.helpers.views.HeaderView
import pt.iservices.ismedia.helpers.views.LoggerSidePanelView
import pt.iservices.ismedia.helpers.views.RotateLayout
import pt.iservices.ismedia.helpers.views.StatusView
import pt.iservices.ismedia.ws.ApiClient
import pt.iservices.ismedia.ws.model.Channel
import pt.iservices.ismedia.ws.model.Version
import pt.iservices.ismedia.ws.model.machineIdentifier
import pt.norvatra.downloadmanager.DownloadItem
import timber.log.Timber

class MainActivity : AppCompatActivity(),
    UpdateAPKVersionListener, DisplayNextChannel {

    /** [HeaderView] Variable. */
    lateinit var headerView: HeaderView
    /** [StatusView] Variable. */
    lateinit var statusView: StatusView
    /** [LoggerSidePanelView] Variable. */
    lateinit var loggerSidePanel: LoggerSidePanelView

    private lateinit var rotateView: RotateLayout
    private lateinit var mainLayout: RelativeLayout
    private lateinit var container: FrameLayout
    private var imageView: ImageView? = null

    /** [Int] Current Orientation Variable. */
    private var cOrientation: Int = -1
    /**
     * Checked together with safeMode in checkMachineConfiguration: with safe mode on and this at 0
     * or below, the configuration request is skipped; release sets it back to 10.
     */
    private var mCounter: Int = 10
    /**
     * Null until the first connection report, so that report always passes the duplicate check in
     * onConnectionStateChanged; afterwards it holds the last state handled.
     */
    private var wasConnected: Boolean? = null
    /**
     * One-shot gate for checkMachineConfiguration: cleared when a request is attempted and set
     * again only on a reconnect after a disconnect, or by release.
     */
    private var allowGetConfiguration: Boolean = true
    /**
     * Non-null only while media plays; startPlayback creates it, and releasePlayer and release set
     * it back to null.
     */
    private var playbackManager: MediaPlaybackAdapter? = null

    /** [AlertDialog] Variable. */
    private var quickInfoAlertDialog: AlertDialog? = null
    /** Quick Alert Dialog - Close Event [Handler] */
    private var quickInfoAlertDialogDismissHandler: Handler? = null
    /** Quick Alert Dialog - Close Event [Runnable] */
    private var quickInfoAlertDialogDismissRunnable: Runnable? = null

    /**
     * Each request stores its handler here; the launcher callback invokes it and then clears it,
     * so each handler runs at most once.
     */
    private var onPermissionResult: ((Map<String, Boolean>) -> Unit)? = null
    /**
     * Registered when the activity is constructed, because the activity result API requires
     * registration before the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            onPermissionResult?.invoke(result)
            onPermissionResult = null
        }

    /** Receives and Processes SELECT MEDIA ACTIVITY Result */
    private var onActivityResult: ((ActivityResult) -> Unit)? = null
    /** Launcher for SELECT MEDIA ACTIVITY */
    private val activityForResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onActivityResult?.invoke(result)
            onActivityResult = null
        }

    /**
     * Receives events from the playback fragments: a media that cannot be played is marked so it
     * is skipped, and the end of each media decides whether to advance, loop or change channel.
     */
    private val playbackAdapterCallback: MediaPlaybackAdapter.Callback =
        object : MediaPlaybackAdapter.Callback {
            override fun onDisplayNextMediaFragment(state: PlaybackState, mediaId: Long?) {
                Timber.d("Media with ID: `$mediaId` - Playback State: `$state`")

                // Only a known state for a known media goes on; of those, only a removed state
                // changes anything below.
                if (mediaId == null || !state.isKnown) {
                    return
                }

                try {
                    if (!state.isRemoved) {
                        return
                    }

                    when (iSMedia.getInstance().contentProcessorType) {
                        ContentProcessorType.LEGACY -> {
                            val activeChannel = iSMedia.getInstance().channelManager.activeChannel

                            if (activeChannel != null) {
                                // In LEGACY mode the media is marked NOT_AVAILABLE in the active
                                // channel, which is then stored back as active and saved under its
                                // association id, or 0 when that id is null.
                                activeChannel.changeContentState(mediaId, FileState.NOT_AVAILABLE)
                                iSMedia.getInstance().channelManager.activeChannel = activeChannel

                                iSMedia.getInstance().channelManager.updateChannel(
                                    activeChannel.associationId?.toLong() ?: 0,
                                    activeChannel
                                )
                            }
                        }

                        // In ASYNC mode MediaProcessor marks the media.
                        ContentProcessorType.ASYNC -> MediaProcessor.markMediaAsIncompatible(mediaId)
                    }
                } catch (e: Exception) {
                    val errorMsg = e.localizedMessage ?: e.message
                    ?: "Fail to display next Media Fragment!"
                    Timber.e(e, errorMsg)
                    AppLoggerBridge.log(EventType.LISTENER_ERROR, errorMsg, e)
                }
            }

            // Receives the position of the media that has just finished.
            override fun onViewPageChange(position: Int) {
                val adapter = playbackManager

                // With no adapter there is nothing to advance, so the player view is torn down and
                // the logo comes back.
                if (adapter == null) {
                    releasePlayer()
                    return
                }

                // While update is replacing the list and position, a page change from an old
                // fragment is ignored.
                if (adapter.isUpdating) {
                    return
                }

                try {
                    // Example: with three media, position 1 moves to item 2; position 2 has no
                    // item ahead, so control passes to the channel logic below.
                    if (adapter.canMoveForward(position) && !adapter.isUpdating) {
                        adapter.currentItem = position + 1
                        return
                    }

                    when (iSMedia.getInstance().contentProcessorType) {
                        ContentProcessorType.LEGACY -> {
                            val nextChannel = iSMedia.getInstance().channelManager.getNextChannel()
                            val activeChannel = iSMedia.getInstance().channelManager.activeChannel
                            val playableContent = nextChannel?.playableContent ?: emptyList()

                            // Switches only to a next channel that is ready, differs from the
                            // active one by association id and has playable content; otherwise the
                            // same playlist restarts at item 0.
                            if (nextChannel != null && nextChannel.channelState.isReady &&
                                nextChannel.associationId != activeChannel?.associationId &&
                                playableContent.isNotEmpty()
                            ) {
                                iSMedia.getInstance().channelManager.activeChannel = nextChannel
                                adapter.update(playableContent)
                            } else if (!adapter.isUpdating) {
                                adapter.currentItem = 0
                            }

                            // Called at each playlist end in LEGACY mode, whichever branch ran
                            // above.
                            iSMedia.getInstance().channelManager.calculateNextChannelTask()
                        }

                        // In ASYNC mode the end of the playlist is handled by onPlaylistEnded,
                        // which works from MediaProcessor instead of ChannelManager.
                        ContentProcessorType.ASYNC -> onPlaylistEnded()
                    }

                } catch (e: Exception) {
                    val errorMsg = e.localizedMessage ?: e.message
                    ?: "Fail to process `MediaPlaybackAdapter.onViewPageChange`!"
                    Timber.e(e, errorMsg)
                    AppLoggerBridge.log(EventType.LISTENER_ERROR, errorMsg, e)
                }
            }
        }

    /**
     * Handed to MediaPlayerController and to each fragment; runOnUiThread lets it be called from
     * any thread while the header is changed on the UI thread.
     */
    private val logEventListener = object : HeaderView.LogEventListener {
        @Deprecated(
            message = "Do not use this! Perform manually `AppLoggerBridge.log` and UI change!",
            level = DeprecationLevel.WARNING
        )
        override fun onLogEventState(eventType: EventType, e: Exception?, message: String?) {
            try {
                runOnUiThread {
                    headerView.updateErrorIcons(eventType, e, message)
                }
            } catch (e: Exception) {
                val errorMsg = e.localizedMessage ?: e.message ?: "Fail to UI update on Log!"
                Timber.e(e, errorMsg)
                AppLoggerBridge.log(EventType.LISTENER_ERROR, errorMsg, e)
            }
        }
    }

    /** [MediaProcessor.Callback] Implementation. */
    private val mediaProcessorCallback: MediaProcessor.Callback = object : MediaProcessor.Callback {
        override fun onChannelReady(channel: Channel) {
            Timber.d("Channel `${channel.idChannel}` - `${channel.name}` is now ready!")
        }

        // Goes through iSMedia.mainActivity rather than this, so progress shows on whichever
        // activity last started. Example: downloadProgress 40 with globalProgress 100 shows 100
        // and 100; with globalProgress 60 it shows 40 and 60.
        override fun onProgressUpdate(downloadProgress: Int, globalProgress: Int, item: DownloadItem) {
            (iSMedia.getInstance().mainActivity)?.let { activity ->
                activity.toggleStatusBarVisibility(true)
                val totalPercent = if (globalProgress >= 100) 100 else downloadProgress
                activity.setStatusProgress(totalPercent, globalProgress)
                activity.setStatusMessage("Download in progress...")
            }
        }

        // When the download queue empties, both bars show 100 and the message changes to the file
        // integrity check text.
        override fun onQueueFinished() {
            (iSMedia.getInstance().mainActivity)?.let { activity ->
                activity.toggleStatusBarVisibility(true)
                activity.setStatusProgress(100, 100)
                activity.setStatusMessage(activity.getString(R.string.action_check_files_integrity_pt))
            }
        }
    }

    //region LIFE CYCLE

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate: `$this` | savedInstanceState: `$savedInstanceState`")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.setBehindSystemNotchAre()
        window.setupFullScreenActivity()
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        window.turnScreenOn()

        rotateView = findViewById(R.id.rotateView)
        mainLayout = findViewById(R.id.mainLayout)
        headerView = findViewById(R.id.headerView)
        container = findViewById(R.id.container)
        statusView = findViewById(R.id.statusView)
        loggerSidePanel = findViewById(R.id.loggerSidePanel)

        statusView.setStatusMessage(
            getString(R.string.string_toolbar_title_welcome),
            getString(R.string.string_toolbar_title_start_message)
        )
        statusView.showProgressBars(false)

        headerView.deviceInfo.setOnClickListener { showDeviceDialog() }

        //! Initialize new MediaPlayer controller
        if (iSMedia.getInstance().mediaController == null) {
            // Created only while none exists and kept on the application object, so a recreated
            // activity reuses the controller built with the first one.
            iSMedia.getInstance().mediaController =
                MediaPlayerController(this, this, logEventListener, this, loggerSidePanel)
        }

        // Starting value for onOrientationChanged, which onResume then forces.
        cOrientation = iSMedia.getInstance().rotation

        // Only ASYNC mode observes the processor's channel; LEGACY playback starts through
        // onRequestPlayerStart instead.
        if (iSMedia.getInstance().contentProcessorType.isAsync()) {
            // repeatOnLifecycle collects only while the activity is at least STARTED and restarts
            // the collection on each start; a null channel brings back the logo.
            lifecycleScope.launch {
                // Observa canais exibidos via playlist
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    MediaProcessor.currentChannel.collect { displayed ->
                        if (displayed != null) {
                            displayChannel(displayed)
                        } else {
                            onMainIViewVisibility(true)
                        }
                    }
                }
            }
        }

        // Shows the logo at once; in ASYNC mode the collector above may replace it with playback.
        onMainIViewVisibility(true)
    }

    /**
     * For the first channel the status bar shows the channel name, association id and media count
     * at full progress and hides 2.5 s later; when playback already runs, the adapter is updated
     * and the bar hidden at once.
     */
    internal fun displayChannel(channel: Channel){
        if (!iSMedia.getInstance().isPagerRunning()) {
            toggleStatusBarVisibility(true)
            setStatusProgress(100, 100, false)
            val statusMessage = "Play Channel\nChannel: `${channel.name} - ${channel.associationId}`\nMedia Size: `${channel.contents?.size ?: 0}`"
            Timber.d(statusMessage)
            setStatusMessage(statusMessage)
            statusView.postDelayed({ toggleStatusBarVisibility(false) }, 2500)
            startPlayback(channel)
        } else {
            startPlayback(channel)
            toggleStatusBarVisibility(false)
        }

    }

    /**
     * Called in ASYNC mode when the last media of the playlist has finished.
     */
    private fun onPlaylistEnded() {
        val adapter = playbackManager

        if (adapter == null) {
            releasePlayer()
            return
        }

        if (adapter.isUpdating) {
            return
        }

        Timber.d("Playlist ended! ... SWITCH/RESET channel ...")

        try {
            val currentChannel = MediaProcessor.currentChannel.value
            // The candidate survives only if it differs from the current channel by association
            // id, is ready and has playable content; any failed check leaves null.
            val nextCandidate = MediaProcessor.nextChannelCandidate
                ?.let { c -> if (c.associationId != currentChannel?.associationId) c else null }
                ?.let { c -> if (c.channelState.isReady) c else null }
                ?.let { c -> if (c.playableContent.isNotEmpty()) c else null }

            if (nextCandidate != null) {
                Timber.d("Playlist ended! Requesting next channel...")
                // The switch itself is left to MediaProcessor; the adapter is not touched here.
                MediaProcessor.signalSwitchToNext()
            } else if (!adapter.isUpdating) {
                // When there is no valid next channel, the playlist loops from the start. If the
                // current media set is invalid, the player is released and a switch is requested
                // instead, so invalid content is not replayed. MediaProcessor updates the channel
                // in place, so a changed playable content is loaded for the next loop.
                if (adapter.isMediasValid) {
                    val medias = currentChannel?.playableContent.orEmpty()
                    if (medias.isNotEmpty() && medias != adapter.medias) adapter.update(medias) else adapter.currentItem = 0
                } else {
                    releasePlayer()
                    MediaProcessor.signalSwitchToNext()
                    // The same channel back is no new value for the flow, so it is shown again here.
                    MediaProcessor.currentChannel.value?.takeIf { it === currentChannel }?.let { displayChannel(it) }
                }
            }

        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message
            ?: "Fail to SWITCH channels or reset current ont!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorMsg, e)
        }
    }

    /**
     * D-pad focus navigation between the header and the logger side panel.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Timber.d("Dispatch key event: `$event`")

        // Only key-down events move focus; each handled key returns true so the default focus
        // search does not also run.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Up moves focus to the log panel's close button unless it already has it.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!loggerSidePanel.closeLogsView.hasFocus()) {
                        loggerSidePanel.closeLogsView.requestFocus()
                        return true
                    }

                    if (headerView.deviceInfo.hasFocus()) {
                        headerView.deviceInfo.requestFocus()
                        return true
                    }
                }

                // Down moves focus into the log scroll view.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!loggerSidePanel.scrollView.hasFocus()) {
                        loggerSidePanel.scrollView.requestFocus()
                        return true
                    }
                }

                // Left goes to the header's device info and right to the log panel's close button;
                // a key whose target already has focus falls through to the default handling.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!headerView.deviceInfo.hasFocus()) {
                        headerView.deviceInfo.requestFocus()
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!loggerSidePanel.closeLogsView.hasFocus()) {
                        loggerSidePanel.closeLogsView.requestFocus()
                        return true
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        Timber.d("onStart: `${this.javaClass.simpleName}`")
        super.onStart()

        // Set here so code holding the application can reach this screen and its status bar.
        iSMedia.getInstance().mainActivity = this

        // Cleared in onPause and set again only on the next onStart; onResume still checks the
        // connection once.
        ConnectionManager.setOnConnectionStateChanged { isConnected ->
            this.onConnectionStateChanged(isConnected)
        }

        checkAppPermissions()
    }

    /**
     * Asks for storage permissions up to API 29 and location from API 24. Example: on API 30 only
     * the two location permissions are requested, on API 23 only the storage ones.
     */
    private fun checkAppPermissions() {
        val permissions: ArrayList<String> = arrayListOf()

        // External/Internal STORAGE
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            permissions.addAll(
                arrayListOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }

        // COARSE/FINE LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            permissions.addAll(
                listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        // requestPermissions is used here instead of permissionLauncher, so the answer comes back
        // through onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE.
        if (permissions.isNotEmpty() && !checkPermissions(permissions.toTypedArray())) {
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                PERMISSIONS_REQUEST_CODE
            )
        } else {
            // Already granted: no answer will come, so the folders are checked now.
            AppFolders.checkFiles()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hiding the bars on each focus gain keeps the screen immersive after a dialog or the
            // system UI took focus.
            window.hideSystemBars()
        }
    }

    override fun onResume() {
        Timber.d("onResume: `${this.javaClass.simpleName}`")

        super.onResume()

        runOnUiThread {
            // Show Device machine identifier
            headerView.setMachineIdentifier()
        }

        // Forcing Main Activity Orientation Update
        onOrientationChanged(cOrientation, true)

        // Download progress reaches this screen only while it is resumed; onPause removes the
        // listener.
        MediaProcessor.setListener(mediaProcessorCallback)

        // Verify network connection state at start
        ConnectionManager.checkConnection(this) { onConnectionStateChanged(it) }
    }

    override fun onPause() {
        Timber.d("onPause: `${this.javaClass.simpleName}`")
        super.onPause()

        // Clears the callback set in onStart, so a paused activity does not react to connection
        // changes.
        ConnectionManager.setOnConnectionStateChanged(null)

        MediaProcessor.setListener(null)
    }

    override fun onStop() {
        Timber.d("onStop: `${this.javaClass.simpleName}`")
        super.onStop()
    }

    override fun onDestroy() {
        Timber.d("onDestroy: `${this.javaClass.simpleName}`")
        super.onDestroy()
    }

    /**
     * Called from iSMedia.release: cancels pending API requests and clears their cache, removes
     * the logo and the player, and puts the fields back to their declared starting values so a
     * later start behaves like a fresh one.
     */
    fun release() {
        try {
            // Allow [ApiClient] to cancel all API Requests!
            ApiClient.cancelAllRequests()
            ApiClient.clearCache()

            imageView?.clearAnimation()
            imageView = null

            playbackManager?.release()
            playbackManager = null

            cOrientation = -1
            mCounter = 10
            wasConnected = null
            allowGetConfiguration = true
        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message
            ?: "Fail to process `MainActivity.release`!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorMsg, e)
        }
    }

    /**
     * Handles network connection state changes.
     */
    private fun onConnectionStateChanged(isConnected: Boolean) {
        // A repeated report of the same state is ignored; the first report after creation or
        // release always passes, because wasConnected is null.
        if (isConnected == wasConnected) {
            return
        }

        Timber.d("Is connected: `$isConnected`")

        try {
            loggerSidePanel.displayLogs()

            // Example: identifier AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, then XXXXXXXXEEFF, then
            // XX:XX:XX:XX:EE:FF, so only the last four characters reach the log.
            val identifier = machineIdentifier.replace(":", "")
            val hiddenMachineIdentifier = "X".repeat(identifier.length - 4)
                .plus(identifier.takeLast(4))
                .chunked(2).joinToString(separator = ":")
            val message = "Device ($hiddenMachineIdentifier) is connected: `$isConnected`"
            Timber.d(message)

            val eventType = if (!isConnected) EventType.NO_CONNECTION else EventType.INFORMATION
            AppLoggerBridge.log(eventType, message)

            if (isConnected) {
                // Only a change from disconnected to connected shows a snackbar and arms the fetch
                // again; the first connected report after start relies on the flag's initial true.
                if (wasConnected == false) {
                    tsnack(message)
                    // Re-arms the configuration fetch so this reconnect asks for configuration and
                    // content again.
                    allowGetConfiguration = true
                }

            } else { // NO CONNECTION
                // Losing the connection also logs the device clock.
                tsnack(message)

                validateSystemDateTime()
            }

            runOnUiThread {
                headerView.networkIssue.visibility = if (isConnected) View.GONE else View.VISIBLE
            }

            // Stored before checkMachineConfiguration runs, so a report that arrives during that
            // call is compared with the new state.
            wasConnected = isConnected
            // Check Machine Configuration
            checkMachineConfiguration()
        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message
            ?: "Error or processing connection state changed"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorMsg, e)
        }
    }

    /**
     * Runs on every accepted connection change, disconnects included, but the gate lets only one
     * request through per arming.
     */
    private fun checkMachineConfiguration() {
        if (!allowGetConfiguration) {
            return
        }

        // Request the configuration only once until allowed again.
        allowGetConfiguration = false

        // Skip when in safe mode and the counter is exhausted.
        if (iSMedia.getInstance().safeMode && mCounter <= 0) {
            return
        }

        // Machine content is requested only after the configuration request reports success.
        iSMedia.getInstance().mediaController?.getConfiguration { success ->

            // Check Machine Channels
            if (success) {
                iSMedia.getInstance().mediaController?.getMachineContent()
            }
        }
    }

    private fun updateNewVersionIssueVisibility(visibility: Int) {
        runOnUiThread {
            headerView.newVersionIssue.visibility = visibility
        }
    }

    //#region VALIDATE SYSTEM DATETIME

    private fun validateSystemDateTime() {
        // Logs the device date and time to the minute, in the default locale.
        try {
            val dtFormatter = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())
            val dtString = dtFormatter.format(Calendar.getInstance().time.time)
            val message = "System DateTime: `$dtString`"
            Timber.d(message)
            AppLoggerBridge.log(EventType.INFORMATION, message)
        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message ?: "Fail validating System DateTime!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.INVALID_TIME, errorMsg, e)
        }
    }

    //#endregion

    //endregion

    //#region SET PROGRESS BAR WITH/OUT MESSAGE

    fun setStatusProgress(downloadProgress: Int, globalProgress: Int, isProgressBarsVisible: Boolean = true) {
        try {
            runOnUiThread {
                statusView.setProgress(downloadProgress, globalProgress, isProgressBarsVisible)
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    //#endregion

    //#region SHOW/HIDE PROGRESS TOOLBAR (Status Bar)

    fun toggleStatusBarVisibility(isVisible: Boolean) {
        // While playback runs the bar stays hidden, whatever isVisible asks; the pager flag is
        // read on the UI thread when the posted block runs.
        try {
            runOnUiThread {
                if (iSMedia.getInstance().isPagerRunning()) {
                    statusView.toggleStatusBar(false)
                } else {
                    statusView.toggleStatusBar(isVisible)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    //#endregion

    fun onRequestPlayerStart(message: String) {
        // Only LEGACY mode starts playback this way, and only while nothing plays.
        if (iSMedia.getInstance().isPagerRunning() || !iSMedia.getInstance().contentProcessorType.isLegacy()) {
            return
        }

        try {
            runOnUiThread {
                // The active channel is read on the UI thread; without one nothing happens.
                iSMedia.getInstance().channelManager.activeChannel?.let { channel ->
                    toggleStatusBarVisibility(true)
                    setStatusMessage(message)
                    statusView.postDelayed({ toggleStatusBarVisibility(false) }, 2500)
                    startPlayback(channel)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    //#region SET PROGRESS BAR MESSAGE

    fun setStatusMessage(message: String) {
        // Pairs the message with the default status title from resources.
        val defaultMessage = getString(R.string.string_toolbar_title_status2)
        setStatusMessage(defaultMessage, message)
    }

    fun setStatusMessage(title: String, message: String) {
        try {
            runOnUiThread {
                statusView.setStatusMessage(title, message)
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    //#endregion

    /**
     * Overriding [onBackPressed] Method.
     * [Activity.onBackPressed]
     */
    override fun onBackPressed() {
        // Back releases all playback state through the application object and ends the process
        // with status 0 instead of finishing the activity.
        Timber.d("onBackPressed: `$this`")

        // Completely exit Application
        iSMedia.getInstance().release()
        exitProcess(0)
    }

    //#region DEVICE DIALOG

    private fun showDeviceDialog(){
        // A dialog fragment found by tag that is not visible is shown again; otherwise a new
        // cancelable one is created under the same tag.
        try {
            // Show dialog (Don't allow multiple instances)
            val tag = "DeviceDialogFragment"
            val fragment = supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

            if (fragment != null && !fragment.isVisible) {
                fragment.show(supportFragmentManager, tag)
            } else {
                val deviceDialogFragment = DeviceDialogFragment().apply {
                    isCancelable = true
                }

                deviceDialogFragment.show(supportFragmentManager, tag)
            }
        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message ?: "Fail to show Device Dialog!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.DIALOG_ERROR, errorMsg, e)
        }
    }

    //#endregion

    //#region MEDIA PLAYER - MAIN ACTIVITY

    private fun startPlayback(channel: Channel) {
        // The finally block marks the pager as running on every path, including a channel without
        // playable content or an exception that was logged.
        try {
            // Hide default Main Activity View
            onMainIViewVisibility(false)

            // Show Media Container
            container.visibility = View.VISIBLE

            val tag = "DeviceDialogFragment"
            var deviceDialogFragment =
                supportFragmentManager.findFragmentByTag(tag) as? DeviceDialogFragment

            // Only a visible device dialog is refreshed with the new playback state.
            if (deviceDialogFragment != null && !deviceDialogFragment.isVisible) {
                deviceDialogFragment = null
            }

            if (deviceDialogFragment != null) {
                deviceDialogFragment.updateUI()
            }

            val medias = channel.playableContent

            if (medias.isNotEmpty()) {
                if (playbackManager == null) {
                    playbackManager = MediaPlaybackAdapter(
                        container, supportFragmentManager, medias, playbackAdapterCallback,
                        logEventListener
                    )
                } else {
                    // An existing adapter is reused: update replaces its list and restarts at the
                    // first media.
                    playbackManager!!.update(medias)
                }
            } else { // Channel has no playable content
                Timber.w("No Content found for Channel ID: `${channel.idChannel}` - `${channel.name}`")

                // A channel with no playable content asks MediaProcessor for the next channel
                // instead of showing an empty player.
                MediaProcessor.signalSwitchToNext()
            }
        } catch (e: Exception) {
            val errorMsg =
                e.localizedMessage ?: e.message ?: "Fail to Start Media Fragments Player!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorMsg, e)
        } finally {
            iSMedia.getInstance().setPagerRunning(true)
        }
    }

    /**
     * The view changes are posted to the UI thread while the adapter is released on the calling
     * thread; the finally block clears the pager flag even when release fails.
     */
    fun releasePlayer() {
        try {
            // Hide Media Container
            runOnUiThread {
                container.visibility = View.GONE

                // Show main ISVIew
                onMainIViewVisibility(true)
            }

            playbackManager?.release()
            playbackManager = null
        } catch (e: Exception) {
            val errorMsg =
                e.localizedMessage ?: e.message ?: "Fail to Release Media Fragments Player!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errorMsg, e)
        } finally {
            iSMedia.getInstance().setPagerRunning(false)
        }
    }

    //#endregion

    fun onRestartPlayer() {
        Timber.d("Restarting `MediaPlaybackAdapter` ...")
        // Release current MediaPlaybackAdapter
        releasePlayer()

        // Restart player from Active Channel
        container.postDelayed({
            // After a 1.5 s delay, LEGACY mode restarts from ChannelManager's active channel;
            // ASYNC mode restarts from the current channel when it is ready and otherwise asks for
            // the next one.
            when (iSMedia.getInstance().contentProcessorType) {
                ContentProcessorType.LEGACY -> {
                    iSMedia.getInstance().channelManager.activeChannel?.let { channel ->
                        startPlayback(channel)
                    }
                }

                ContentProcessorType.ASYNC -> {
                    MediaProcessor.currentChannel.value
                        ?.takeIf { it.channelState.isReady }
                        ?.let { startPlayback(it) }
                        ?: MediaProcessor.signalSwitchToNext()
                }
            }
        }, 1500)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked; an empty result, which Android delivers when
            // the request was interrupted, counts as granted and the folders are checked. A denial
            // shows a toast and ends the process 2.5 s later.
            if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppFolders.checkFiles()
            } else {
                Timber.w("DENIED: App Permissions Required!")
                toast("Permissões são necessárias para continuar!")

                // Force app exit after 2.5 seconds
                Handler(mainLooper).postDelayed({ exitProcess(0) }, 2500)
            }
        }
    }

    //region QUICK INFO ALERT DIALOG

    fun showQuickInfoAlertDialog(
        autoDismiss: Boolean = true,
        duration: Long = TimeUnit.SECONDS.toMillis(30)
    ) {
        // Any open dialog and its pending dismiss are removed first, so at most one quick info
        // dialog exists.
        try {
            hideQuickInfoAlertDialog()

            val notAvailable = getString(R.string.string_device_dialog_not_available)
            val dialogView = layoutInflater.inflate(R.layout.dialog_quick_info, null, false)

            // Close Dialog Event
            dialogView.findViewById<View?>(R.id.btnClose)?.let { btnClose ->
                btnClose.setOnClickListener { hideQuickInfoAlertDialog() }
            }

            // NETWORK IP | SSID | SIGNAL STRENGTH
            val tvNetworkIP = dialogView.findViewById<TextView>(R.id.tvNetworkIP)
            val tvNetworkSignalStrength = dialogView.findViewById<TextView>(R.id.tvNetworkSignalStrength)
            val tvNetworkName = dialogView.findViewById<TextView>(R.id.tvNetworkName)

            // Network name, signal and IP are filled in only when the active network reports
            // connected; otherwise all three show the not-connected text, and an empty IP shows a
            // dash.
            if (DeviceInfo.getActiveNetworkInfo()?.isConnected == true) {
                tvNetworkName.text = DeviceInfo.getSsid()

                val signalStrength = String.format(
                    Locale.getDefault(),
                    "%d%%",
                    DeviceInfo.getWifiSignalStrength()
                )
                tvNetworkSignalStrength.text = signalStrength

                val network = DeviceInfo.getIpAddress()
                tvNetworkIP.text = network.ifEmpty { "-" }
            } else {
                val notConnected = getString(R.string.not_connected)
                tvNetworkName.text = notConnected
                tvNetworkIP.text = notConnected
                tvNetworkSignalStrength.text = notConnected
            }

            // ORIENTATION
            val tvOrientation = dialogView.findViewById<TextView>(R.id.tvOrientation)
            // Example: rotation 90 shows Vertical 90º.
            val orientation = String.format(Locale.getDefault(), "%s %dº",
                iSMedia.getInstance().rotationName, iSMedia.getInstance().rotation)
            tvOrientation.text = orientation

            // MAC ADDRESS
            val tvMacAddress = dialogView.findViewById<TextView>(R.id.tvMacAddress)
            val macAddress = DeviceInfo.getMacAddress()
            tvMacAddress.text = macAddress.ifEmpty { notAvailable }

            // SYSTEM TIME
            val tvSystemTime = dialogView.findViewById<TextView>(R.id.tvSystemTime)
            // Starts as not available, so a formatting failure leaves that text in place.
            tvSystemTime.text = notAvailable
            try {
                val dtFormatter = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())
                val dtString = dtFormatter.format(Calendar.getInstance().time.time)

                if (dtString.isNotEmpty()) {
                    tvSystemTime.text = dtString
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            }

            // APP VERSION
            val tvAppVersion = dialogView.findViewById<TextView>(R.id.tvAppVersion)
            val appVersion = String.format(Locale.getDefault(), "%s (%d)",
                "1.7.13", 85)
            tvAppVersion.text = appVersion

            // ANDROID VERSION
            val tvDeviceSystemVersion = dialogView.findViewById<TextView>(R.id.tvDeviceSystemVersion)
            val systemVersion = String.format(Locale.getDefault(), "%s (%d)",
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
            tvDeviceSystemVersion.text = systemVersion

            // BUILD TARGET
            val tvAppBuildTarget = dialogView.findViewById<TextView>(R.id.tvAppBuildTarget)
            tvAppBuildTarget.text = "PRODUÇÃO"

            // Machine NAME
            val machineNameText = dialogView.findViewById<TextView>(R.id.machineNameText)
            // Prefers the machine identifier, then its name, and an empty string without machine
            // info.
            machineNameText.text = iSMedia.getInstance().machineInfo?.let { machineInfo ->
                machineInfo.identifier ?: machineInfo.name ?: ""
            } ?: ""

            // ANDROID ID
            val tvAndroidId = dialogView.findViewById<TextView>(R.id.tvAndroidId)
            tvAndroidId.text = DeviceInfo.getAndroidId()

            // Create AlertDialog
            quickInfoAlertDialog = AlertDialog.Builder(this, R.style.QuickInfoAlertDialog)
                .setView(dialogView)
                .setCancelable(true)
                .setOnDismissListener {
                    Timber.d("On AlertDialog Dismiss!")
                }
                .create()

            quickInfoAlertDialog?.setOnShowListener {
                Timber.d("On AlertDialog Show!")
            }

            quickInfoAlertDialog?.show()

            // The handler is created once on the main looper and reused; the earlier runnable is
            // removed before the new one is posted, so only the latest timer closes the dialog,
            // after 30 s by default.
            if (autoDismiss) {
                if (quickInfoAlertDialogDismissHandler == null) {
                    quickInfoAlertDialogDismissHandler = Handler(mainLooper)
                }

                // Remove any previous scheduled Runnable
                quickInfoAlertDialogDismissRunnable?.let { dismissRunnable ->
                    quickInfoAlertDialogDismissHandler?.removeCallbacks(dismissRunnable)
                }

                val dismissTask = Runnable {
                    hideQuickInfoAlertDialog()
                }

                // Schedule new one
                quickInfoAlertDialogDismissHandler?.postDelayed(dismissTask, duration)
                quickInfoAlertDialogDismissRunnable = dismissTask
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            hideQuickInfoAlertDialog()
        }
    }

    /**
     * Works when no dialog is open, since every step is null-tolerant; the pending dismiss
     * runnable is removed with the dialog.
     */
    fun hideQuickInfoAlertDialog() {
        try {
            quickInfoAlertDialog?.dismiss()
            quickInfoAlertDialog = null

            // CANCEL ANY PREVIOUS DISMISS TASK
            quickInfoAlertDialogDismissRunnable?.let { dismissTask ->
                quickInfoAlertDialogDismissHandler?.removeCallbacks(dismissTask)
            }

            quickInfoAlertDialogDismissRunnable = null
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    //endregion

    internal fun onMainIViewVisibility(visible: Boolean) {
        // The logo ImageView is created only when none exists, so repeated show calls do not stack
        // logos.
        try {
            if (visible) {
                if (imageView?.visibility != View.VISIBLE) {
                    if (imageView == null) {
                        Timber.d("Adding view: `$this` ...")

                        // Create new logo image
                        val infozigVector = ImageView(this)
                        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_logo_vector)

                        infozigVector.setImageDrawable(
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && drawable != null)
                                DrawableCompat.wrap(drawable).mutate() else drawable
                        )

                        // Create relative layout
                        val layoutParams = RelativeLayout.LayoutParams(
                            Utils.getScreenHeight() / 2,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // Width is half the screen height and height wraps the content, centred in
                        // the main layout.
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

                        // Add view as child.
                        mainLayout.addView(infozigVector, layoutParams)
                        Timber.d("Did add view: `$infozigVector`")

                        // The animator starts once the view is attached: alpha goes from 1 to 0.35
                        // over 1.5 s and back, repeating without end.
                        infozigVector.post {
                            val alphaAnimator = ObjectAnimator.ofFloat(
                                infozigVector, View.ALPHA,
                                1f, 0.35f
                            ).apply {
                                duration = 1500
                                repeatCount = ValueAnimator.INFINITE
                                repeatMode = ValueAnimator.REVERSE
                                startDelay = 20
                            }

                            alphaAnimator.start()
                        }

                        imageView = infozigVector
                    }
                }
            } else {
                // Hiding removes the view from the layout and drops the reference, so the next
                // show builds a new one.
                imageView?.let { properlyDismissView ->
                    Timber.d("Removing view: `$properlyDismissView` ...")
                    properlyDismissView.clearAnimation()
                    mainLayout.removeView(properlyDismissView)
                    Timber.d("Did removed view: `$properlyDismissView`")
                }

                imageView = null
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Logs every call; returns early when the rotation is unchanged unless forced, as onResume
     * does.
     */
    fun onOrientationChanged(rotation: Int, forceOrientationUpdate: Boolean = false) {
        val orientationMsg =
            "App Orientation Changed:\nPrevious: `$cOrientation`\nCurrent: `$rotation`"
        Timber.d(orientationMsg)
        AppLoggerBridge.log(EventType.INFORMATION, orientationMsg)

        if (cOrientation == rotation && !forceOrientationUpdate) {
            return
        }

        // cOrientation takes the stored value from iSMedia.rotation, not the argument.
        cOrientation = iSMedia.getInstance().rotation

        val deviceDialogFragment: DeviceDialogFragment? =
            supportFragmentManager.findFragmentByTag("DeviceDialogFragment") as? DeviceDialogFragment
        // Open device and calibration dialogs are refreshed only when visible.
        deviceDialogFragment?.takeIf { it.isVisible }?.updateUI()

        // Update ScreenCalibrationDialogFragment if SHOWN!
        ismedia_sharedPreferences?.let { sharedPrefs ->
            val orientationChangedAt = sharedPrefs.getOrientationChangedAt()
            (supportFragmentManager.findFragmentByTag(ScreenCalibrationDialogFragment.tag) as? ScreenCalibrationDialogFragment)?.takeIf { it.isVisible }
                ?.updateOrientation(rotation, orientationChangedAt)
        }

        // Restart Media Player in a new Orientation context
        if (rotateView.angle != rotation) {
            // The player restarts only when the rotated layout's angle actually changes. Example:
            // onResume forcing 90 while the angle is already 90 skips the restart; a change from 0
            // to 90 releases the player and restarts it 1.5 s later through onRestartPlayer.
            rotateView.angle = rotation
            rotateView.post { onRestartPlayer() }
        }
    }

    /**
     * [UpdateAPKVersionListener] implementation.
     */
    @Deprecated("Unsafe method! Temporarily disable ... Until better integration!")
    override fun onUpdateAPKVersionChanged(apkVersion: Version) {
    }

    /**
     * [DisplayNextChannel] implementation.
     * Moves the player to the last item of the current playlist.
     */
    override fun onDisplayNextChannel() {
        // Example: five media give index 4; an empty list gives 0, which the adapter setter
        // ignores because 0 is not below the count, and with no adapter nothing happens.
        try {
            val size = playbackManager?.count() ?: 0
            val lastIndex = if (size > 0) size - 1 else 0
            playbackManager?.currentItem = lastIndex
        } catch (e: Exception) {
            val errorMsg = e.localizedMessage ?: e.message ?: "Fail to Display Next Channel!"
            Timber.e(e, errorMsg)
            AppLoggerBridge.log(EventType.LISTENER_ERROR, errorMsg, e)
        }
    }

    companion object {
        /**
         * Matches the request made in checkAppPermissions when its answer reaches
         * onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST_CODE = 10211
    }

}
