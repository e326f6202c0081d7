package pt.iservices.ismedia.helpers.command

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.BaseManager
import pt.iservices.ismedia.helpers.ContentProcessorType
import pt.iservices.ismedia.helpers.ImageUtils
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.UpdateAPK
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.controllers.MediaPlayerController
import pt.iservices.ismedia.helpers.enum_.CommandState
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.forceLogUpload
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.restartApp
import pt.iservices.ismedia.helpers.tsnack
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.ApiResult
import pt.iservices.ismedia.ws.ApiUtils
import pt.iservices.ismedia.ws.model.CommandAcknowledgement
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.iservices.ismedia.ws.model.MachineInfo.ProductType
import pt.iservices.ismedia.ws.model.Version
import pt.iservices.ismedia.ws.model.responses.AcknowledgeResponse
import timber.log.Timber

object CommandManager : BaseManager() {
    private const val TAG: String = "CommandManager"

    /**
     * Unlimited capacity means send() never suspends, so addCommands only waits for the launch.
     * There is a single consumer, so commands run one at a time in the order they were queued.
     */
    internal val commandChannel: Channel<AppCommand> = Channel(capacity = Channel.UNLIMITED)
    /**
     * Guards the single consumer. Only the caller that flips this from false to true runs
     * processQueue. Every other caller just adds to the channel.
     */
    internal val isProcessing: AtomicBoolean = AtomicBoolean(false)

    fun addCommands(vararg commands: AppCommand) {
        if (commands.isEmpty()) return

        // All commands of one call are sent before the flag is checked. This keeps a batch
        // contiguous in the queue. After stop() has closed the channel, send() throws here instead
        // of queuing.
        launchInSystem {
            for (command in commands) {
                commandChannel.send(command)
            }

            // Start processing only if not already processing
            if (isProcessing.compareAndSet(false, true)) {
                // processQueue suspends inside its for-loop waiting for more commands. It returns
                // only once the channel is closed, so this coroutine stays the consumer until
                // stop().
                processQueue()
            }
        }
    }

    fun addCommands(commandList: List<AppCommand>) {
        // An empty list becomes an empty vararg, which the overload above drops without launching
        // anything.
        addCommands(*commandList.toTypedArray())
    }

    override fun stop() {
        super.stop()

        try {
            commandChannel.close()

            // Closing the channel ends the consumer loop, which clears the flag too. Setting it
            // here keeps the flag false even if the loop is not currently suspended.
            isProcessing.set(false)
        } catch (ex: Exception) {
            Timber.e(ex, ex.localizedMessage ?: ex.message ?: "Fail to release `CommandManager`!")
        }
    }

    /**
     * Single consumer loop. Every exception from a command is caught per command, so one failing
     * command never ends the loop or skips the following ones.
     */
    internal suspend fun processQueue() {
        for (command in commandChannel) {
            when {
                // If the command is unknown and should be ignored
                !command.commandCode.isKnown -> {
                    // Unknown codes are never executed. They are acknowledged as FAILED so the
                    // server still gets an answer for that command key.
                    val message: String = "Ignoring unknown command `${command.commandKey}`!"

                    Timber.w(message)

                    command.state = CommandState.FAILED
                    command.extraValue = message

                    sendAckToServer(command)
                }

                else -> {
                    try {
                        Timber.d("Executing command `${command.commandCode}`...")

                        // sendAckToServer catches its own exceptions. Anything caught below
                        // therefore comes from the command logic, and the command is then
                        // acknowledged as FAILED.
                        handleStandardCommand(command)
                    } catch (ex: Exception) {
                        val msg = ex.localizedMessage
                            ?: ex.message
                            ?: "Failed to execute command `${command.commandCode}`!"

                        Timber.e(ex, msg)

                        AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)

                        command.state = CommandState.FAILED
                        command.extraValue = msg

                        sendAckToServer(command)
                    }
                }
            }
        }

        isProcessing.set(false)
    }

    /**
     * Two phases: preExecuteLogic only decides state and extraValue, the server is told the
     * result, and only then does posExecuteLogic perform the side effects. Reboot and restart
     * therefore happen after their acknowledgement has been sent, not before.
     */
    private suspend fun handleStandardCommand(command: AppCommand) {
        Timber.d("Processing command  `${command.commandCode}` ...")

        // Mark the command as executing
        command.state = CommandState.EXECUTING

        // Execute command logic
        // This might result in a failed command ...
        val tmpCommand = preExecuteLogic(command)

        Timber.d(
            "Command state changed!\n" +
                    "Command: `${tmpCommand.commandCode}` State: `${tmpCommand.state}`"
        )

        // Advise the server about the command result
        val acknowledgeResult: ApiResult<AcknowledgeResponse> = sendAckToServer(tmpCommand)

        // Success is also returned for a non-2xx HTTP response (isSuccessful = false). The post step
        // therefore runs whenever the call completed without throwing and a machine id was known.
        if (acknowledgeResult is ApiResult.Success) {
            posExecuteLogic(tmpCommand)
        } else if (acknowledgeResult is ApiResult.Error) {
            val msg: String =
                "Failed to acknowledge command `${tmpCommand.commandCode}`!\n" +
                        "Aborting for safety."

            Timber.w(msg)

            AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)
        }
    }

    /**
     * Mutates and returns the same instance. Every branch sets both state and extraValue, and
     * extraValue is what the server receives.
     */
    private suspend fun preExecuteLogic(command: AppCommand): AppCommand {
        when (command.commandCode) {
            CommandCode.GET_LOGS -> {
                Timber.d("Forcing logs upload...")

                // Rotate the current file and upload every pending one
                forceLogUpload()

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }
            CommandCode.REBOOT_DEVICE -> {
                Timber.d("Rebooting device...")

                val newState: CommandState
                val newValue: String

                // The root check here only decides the reported state. The reboot itself runs in
                // posExecuteLogic, which checks root again.
                if (iSMedia.instance.isRooted()) {
                    newState = CommandState.EXECUTED
                    newValue = newState.name
                } else {
                    val errMsg: String =
                        "Device is not rooted or app has no `su` privileges!"

                    newState = CommandState.FAILED
                    newValue = errMsg
                }

                command.state = newState
                command.extraValue = newValue
            }
            CommandCode.FORCE_UPDATE -> {
                Timber.d("Forcing API update...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }
            CommandCode.FORCE_APPLICATION_APK_UPDATE -> {
                Timber.d("Forcing App Update...")

                if (!iSMedia.instance.isRooted()) {
                    val errMsg =
                        "Fail to execute command `${command.commandCode}`!\n" +
                                "Reason: Device is not rooted or app has no `su` privileges!"

                    command.state = CommandState.FAILED
                    command.extraValue = errMsg
                } else {
                    val update: Version? = iSMedia.instance.updateAPK

                    if (update == null) {
                        val errMsg =
                            "Fail to execute command `${command.commandCode}`!\n" +
                                    "Reason: New App Version not found!"

                        command.state = CommandState.FAILED
                        command.extraValue = errMsg
                    } else {
                        val version: String = update.appVersion ?: ""
                        // A missing or non-numeric appCode becomes 0. With a running code of 85
                        // that always takes the "already latest" branch.
                        val newVersionCode: Int = update.appCode?.toIntOrNull() ?: 0
                        // Version code of the running app
                        val runningVersionCode: Int = 85

                        // Example: appCode "86" gives 85 >= 86 false, so the APK file check runs
                        // next. Both "85" and "80" are rejected.
                        if (runningVersionCode >= newVersionCode) {
                            val errMsg =
                                "Fail to execute command `${command.commandCode}`!\n" +
                                        "Reason: App is already in the lastest version (`$version - $newVersionCode`)!"

                            command.state = CommandState.FAILED
                            command.extraValue = errMsg
                        } else {
                            val apkPath: String? = update.filePath

                            if (!UpdateAPK.isAPKFileAvailable(apkPath)) {
                                val errMsg =
                                    "Fail to execute command `${command.commandCode}`!\n" +
                                            "Reason: New App Version file (`.apk`) does not exist or found!"

                                command.state = CommandState.FAILED
                                command.extraValue = errMsg
                            } else {
                                command.state = CommandState.EXECUTED
                                command.extraValue = command.state.name
                            }
                        }
                    }
                }

                // The command is currently disabled regardless of the checks above
                command.state = CommandState.FAILED
                command.extraValue = "Fail to execute command `${command.commandCode}`!\n" +
                        "Reason: Command is temporarily disabled!"

                if (command.state.isFailed()) {
                    AppLoggerBridge.log(EventType.COMMAND_FAILED, command.extraValue)

                    // Show the failure reason on screen
                    withContext(Dispatchers.Main) {
                        val mainInstance: MainActivity? = iSMedia.instance.mainActivity

                        mainInstance?.runOnUiThread {
                            mainInstance.findViewById<View>(R.id.mainLayout)?.tsnack(command.extraValue)
                        }
                    }
                }
            }
            CommandCode.SET_WALLPAPER -> {
                Timber.d("Setting wallpaper...")

                val isSuccess: Boolean = Utils.setWallpaper()

                command.state = if (isSuccess) CommandState.EXECUTED else CommandState.FAILED
                command.extraValue = command.state.name
            }
            CommandCode.RESTART_APP -> {
                Timber.d("Restarting app...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }
            CommandCode.CAPTURE_SCREENSHOT -> {
                Timber.d("Capturing screenshot...")

                try {
                    // The file name is whole seconds since the epoch, so two captures in the same
                    // second map to the same file name.
                    val outputOPName: String = (System.currentTimeMillis() / 1_000L).toString()
                    val outputOPExt: String = ".jpeg"
                    val outputOPPath: File = File(
                        AppFolders.getScreenshotsFolder().absolutePath,
                        "$outputOPName$outputOPExt"
                    )

                    val dstFile: String = outputOPPath.absolutePath

                    val takeSuccess: Boolean = Utils.screencap(filePath = dstFile)

                    if (takeSuccess) {
                        // Line breaks are stripped so the data URI sent to the server is a single
                        // unbroken string.
                        val encodedString: String = ImageUtils.toBase64(imgPath = outputOPPath.absolutePath)
                            .replace(
                                oldValue = "\n",
                                newValue = ""
                            )

                        if (encodedString.isNotEmpty()) {
                            command.state = CommandState.EXECUTED
                            // The extension comes from the file, giving
                            // "data:image/jpeg;base64,…". The whole encoded image travels in the
                            // acknowledgement's extraValue.
                            command.extraValue = "data:image/${outputOPPath.extension};base64,$encodedString"
                            // Kept so posExecuteLogic can delete the file once the acknowledgement
                            // carrying the image has been sent.
                            command.outputFilePath = outputOPPath.absolutePath
                        } else {
                            command.state = CommandState.FAILED
                            command.extraValue = "Fail to convert image file to Base64 String"
                        }
                    } else {
                        val msg: String = "Fail to capture screenshot!"

                        AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)

                        command.state = CommandState.FAILED
                        command.extraValue = msg
                    }
                } catch (ex: Exception) {
                    val msg = ex.localizedMessage
                        ?: ex.message
                        ?: "Failed to execute command `${command.commandCode}`!"

                    Timber.e(ex, msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)

                    command.state = CommandState.FAILED
                    command.extraValue = msg
                    // Cleared so the post step has no file to delete after a failed capture.
                    command.outputFilePath = null
                }
            }
            CommandCode.IDENTIFY -> {
                Timber.d("Identifying device...")

                try {
                    // Convert seconds given by server to milliseconds
                    val durationMs: Long = TimeUnit
                        .SECONDS
                        .toMillis(command.extraValue.toLongOrNull() ?: 30L)

                    withContext(Dispatchers.Main) {
                        val mainInstance: MainActivity? = iSMedia.instance.mainActivity

                        mainInstance?.runOnUiThread {
                            mainInstance.showQuickInfoAlertDialog(
                                autoDismiss = true,
                                duration = durationMs,
                            )
                        }
                    }

                    // Marked EXECUTED once the dialog is posted. Whether the dialog actually
                    // appears, or whether a MainActivity exists, is not checked.
                    command.state = CommandState.EXECUTED
                    command.extraValue = command.state.name
                } catch (ex: Exception) {
                    val msg = ex.localizedMessage
                        ?: ex.message
                        ?: "Failed to execute command `${command.commandCode}`!"

                    Timber.e(ex, msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)

                    command.state = CommandState.FAILED
                    command.extraValue = msg
                }
            }
            CommandCode.RESTART_PLAYBACK -> {
                Timber.d("Restarting player...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }

            CommandCode.DELETE_UNUSED_CACHE -> {
                Timber.d("Deleting unused files...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }

            CommandCode.DELETE_CACHE_AND_RESTART_PLAYER -> {
                Timber.d("Deleting files and restarting player...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }

            CommandCode.QUICK_UPDATES -> {
                Timber.d("Setting fast update mode...")

                command.state = CommandState.EXECUTED
                command.extraValue = command.state.name
            }

            else -> {
                val errMsg: String =
                    "Ignoring unknown command `${command.commandKey}`!"

                Timber.d(errMsg)

                command.state = CommandState.FAILED
                command.extraValue = errMsg
            }
        }

        return command
    }

    private suspend fun posExecuteLogic(command: AppCommand) {
        // Only commands reported as EXECUTED get side effects. FAILED ones have already been
        // acknowledged and end here.
        if (!command.state.isExecuted) {
            Timber.w(
                "Ignoring command `${command.commandCode}`\n" +
                        "Reason: Command state `${command.state.name}` is not allowed " +
                        "and ignored in `posExecuteLogic` task!"
            )

            return
        }

        when (command.commandCode) {
            CommandCode.GET_LOGS -> {
                Timber.d("Logs uploaded!")
            }
            CommandCode.IDENTIFY -> {
                Timber.d("Device identified!")
            }
            CommandCode.REBOOT_DEVICE -> {
                Timber.d("Rebooting device...")

                var process: Process? = null

                if (iSMedia.instance.isRooted()) {
                    try {
                        // Runs reboot through su, so it needs the root privilege checked above.
                        // Without it, exec or the command fails and the catch below logs it.
                        process = Runtime.getRuntime()
                            .exec(arrayOf("su", "-c", "/system/bin/reboot"))

                        // Get the response of `exec()` call
                        val bufferedReader = BufferedReader(
                            /* in = */ InputStreamReader(process.inputStream)
                        )
                        // Reads one line of output before waiting, so the result needs both exit
                        // code 0 and some output.
                        val response: String? = bufferedReader.readLine()

                        val exitCode: Int = process.waitFor()

                        val restartState: Boolean = (exitCode == 0) && (response != null)

                        Timber.d("Device reboot: `$restartState`")
                    } catch (ex: Exception) {
                        val msg = ex.localizedMessage
                            ?: ex.message
                            ?: "Fail to execute command `${command.commandCode}`!\n" +
                            "Reason: Device is not rooted or app has no `su` privileges!"

                        Timber.e(ex, msg)

                        AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)
                    } finally {
                        // Runs on success and failure alike, so the su process never outlives this
                        // branch.
                        process?.destroy()
                    }
                } else {
                    val msg: String = "Fail to execute command `${command.commandCode}`!\n" +
                            "Reason: Device is not rooted or app has no `su` privileges!"

                    Timber.w(msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)
                }
            }
            CommandCode.FORCE_UPDATE -> {
                Timber.d("Forcing API update...")

                val mediaController: MediaPlayerController? = iSMedia.instance.mediaController

                mediaController?.getMachineUpdates()
            }
            CommandCode.FORCE_APPLICATION_APK_UPDATE -> {
                Timber.d("Updating app version ...")

                if (!iSMedia.instance.isRooted()) {
                    val msg: String =
                        "Fail to execute command `${command.commandCode}`!\n" +
                                "Reason: Device is not rooted or app has no `su` privileges!"

                    Timber.w(msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)

                    return
                }

                val updateInfo: Version? = iSMedia.instance.updateAPK

                // A missing update yields an empty path, which the availability check below
                // rejects.
                val apkPath: String = updateInfo?.filePath ?: ""

                val machineInfo: MachineInfo? = iSMedia.instance.machineInfo

                val productType: ProductType? = machineInfo?.productType

                // Product type picks the install route, so an unknown or missing type stops here
                // before any file is touched.
                if (productType == null || productType == ProductType.UNKNOWN) {
                    val msg =
                        "Fail to execute command `${command.commandCode}`!\n" +
                                "Reason: Product type `${machineInfo?.productTypeKey}` is not supported!"

                    Timber.w(msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)

                    return
                } else if (updateInfo == null || apkPath.isEmpty() || !UpdateAPK.isAPKFileAvailable(apkPath)) {
                    val msg: String = "Fail to execute command `${command.commandCode}`!\n" +
                            "Reason: App Update Version file (`.apk`) not found!"

                    Timber.w(msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg)

                    return
                }

                // Players install through installAPK. Charging stations go through updateAPK with
                // the current activity, which may be null.
                when (productType) {
                    ProductType.ISMEDIA_PLAYER -> {
                        UpdateAPK.installAPK(filePath = apkPath)
                    }
                    ProductType.CHARGING_STATION -> {
                        UpdateAPK.updateAPK(
                            activity = iSMedia.instance.mainActivity,
                            filePath = apkPath
                        )
                    }
                    else -> {
                        // Do nothing!
                    }
                }
            }
            CommandCode.SET_WALLPAPER -> {
                Timber.d("Wallpaper set!")
            }
            CommandCode.CAPTURE_SCREENSHOT -> {
                Timber.d("Clearing screenshot file ...")

                try {
                    // An empty path means the capture did not produce a file, or the path was
                    // cleared after an error.
                    val dstFile: String = command.outputFilePath ?: ""

                    if (dstFile.isNotEmpty() && File(dstFile).exists()) {
                        Timber.d("File at: `$dstFile` is deleted `${File(dstFile).delete()}`")
                    }
                } catch (ex: Exception) {
                    val msg = ex.localizedMessage
                        ?: ex.message
                        ?: "Failed clearing screenshot file after executing command `${command.commandCode}`!"

                    Timber.e(ex, msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)
                }
            }

            CommandCode.RESTART_PLAYBACK -> {
                Timber.d("Restarting player...")

                val mainInstance: MainActivity? = iSMedia.instance.mainActivity

                // Perform a quick replay interrupt event
                mainInstance?.runOnUiThread { mainInstance.onRestartPlayer() }
            }

            CommandCode.DELETE_UNUSED_CACHE -> {
                Timber.d("Deleting unused files...")

                val contentProcessorType: ContentProcessorType =
                    iSMedia.instance.contentProcessorType

                // The cleanup routine must match the content processor in use. Other processor
                // types are left untouched.
                when (contentProcessorType) {
                    ContentProcessorType.LEGACY -> {
                        val mediaController: MediaPlayerController? =
                            iSMedia.instance.mediaController

                        mediaController?.deleteUnusedCachedFiles()
                    }
                    ContentProcessorType.ASYNC -> {
                        MediaProcessor.performSoftCleanup()
                    }

                    else -> {
                        // Do nothing
                    }
                }
            }

            CommandCode.DELETE_CACHE_AND_RESTART_PLAYER -> {
                Timber.d("Deleting files and restarting player...")

                val mediaController: MediaPlayerController? = iSMedia.instance.mediaController

                // The player is released, and the app restarted, on the main thread
                withContext(Dispatchers.Main) { mediaController?.deleteAllAndRestartApp() }
            }

            CommandCode.QUICK_UPDATES -> {
                Timber.d("Setting fast update mode...")

                try {

                    // Set the update interval to 10 seconds
                    iSMedia.instance.timeLimit = TimeUnit.SECONDS.toMillis(10L)

                    // Set fast mode status as Enabled
                    iSMedia.instance.machineInfo?.fastMode = true

                    // Set Fast Update Task for Media Controller
                    val mediaController: MediaPlayerController? = iSMedia.instance.mediaController
                    mediaController?.setFastUpdatesTask()
                } catch (ex: Exception) {
                    val msg = ex.localizedMessage
                        ?: ex.message
                        ?: "Failed to execute command `${command.commandCode}`!"

                    Timber.e(ex, msg)

                    AppLoggerBridge.log(EventType.COMMAND_FAILED, msg, ex)
                }
            }

            CommandCode.RESTART_APP -> {
                // Run the restart on the main thread
                withContext(Dispatchers.Main) {
                    Timber.d("Restarting app...")

                    val mainInstance: MainActivity? = iSMedia.instance.mainActivity

                    // Release current instance for cleanup operations
                    mainInstance?.releasePlayer()

                    // Restart application
                    val context: Context? = iSMedia.instance.applicationContext

                    if (context != null) {
                        context.restartApp()
                    }
                }
            }

            else -> {
                Timber.w("Ignoring unknown command `${command.commandKey}`!")
            }
        }
    }

    /**
     * Retries with doubling delays of 1000, 2000 and 4000 ms for the default of 3 attempts. The
     * delay also runs after the last failed attempt. Only a thrown exception is retried; a
     * returned Error is passed back at once.
     */
    private suspend fun sendAckToServerAttempt(
        command: AppCommand,
        maxRetries: Int = 3
    ): ApiResult<AcknowledgeResponse> {
        var currentDelay: Long = 1_000L
        repeat(maxRetries) { attempt ->
            try {
                // attempt starts at 0, so the logs read 0/3, 1/3, 2/3.
                Timber.d("Sending command acknowledge `${command.commandCode}` (key: `${command.commandKey}`) ... Attempt: `$attempt/$maxRetries`")

                return sendAckToServer(command)
            } catch (ex: Exception) {
                Timber.e(
                    ex,
                    ex.localizedMessage
                )

                Timber.w(
                    "Attempt: `$attempt/$maxRetries` to acknowledge command failed!\n" +
                            "Retrying in `${currentDelay}`ms..."
                )

                delay(timeMillis = currentDelay)

                // Doubling from 1000 ms: after n failures the next wait is 1000 * 2^n ms.
                currentDelay *= 2
            }
        }

        val msg: String = "Fail to acknowledge command `${command.commandCode}` (key: `${command.commandKey}`)!\n" +
                "Reason: Cannot acknowledge command after `$maxRetries` attempts!"

        AppLoggerBridge.log(EventType.API_FAILURE, msg)

        return ApiResult.Error(
            message = msg,
            code = -1
        )
    }

    private suspend fun sendAckToServer(command: AppCommand): ApiResult<AcknowledgeResponse> {
        val machineInfo: MachineInfo? = iSMedia.instance.machineInfo
        // The machine id is stored as text. A missing or non-numeric value becomes null, and no
        // request is made.
        val machineId: Long? = machineInfo?.machineId?.toLongOrNull()

        // Check if machine id is `null` and abort this command
        if (machineId == null) {
            val msg: String =
                "Fail to acknowledge command `${command.commandCode}` (key: `${command.commandKey}`)!\n" +
                        "Reason: Cannot acknowledge command if `machineId` is `null`."

            AppLoggerBridge.log(EventType.API_FAILURE, msg)

            return ApiResult.Error(
                message = msg,
                code = -1
            )
        }

        Timber.d("Sending command acknowledge `${command.commandCode}` (key: `${command.commandKey}`) ...")

        return try {
            // Send command acknowledge data to API server
            val response = ApiUtils.get()
                .commandAck(
                    CommandAcknowledgement(
                        commandId = command.id.toString(),
                        commandCode = command.commandCode.name,
                        commandResult = command.extraValue,
                        machineId = machineId,
                    )
                )

            Timber.d("API Response: `$response`")

            val body: AcknowledgeResponse? = response.body()

            // A non-2xx status is logged but does not throw. It reaches the caller as Success with
            // isSuccessful = false.
            if (response.isSuccessful) {
                if (body == null) {
                    val msg: String =
                        "Fail to acknowledge command `${command.commandCode}` (key: `${command.commandKey}`)!\n" +
                                "Reason: API response body is `null`!"

                    Timber.w(msg)

                    AppLoggerBridge.log(EventType.API_FAILURE, msg)
                }
            } else {
                // Log the error response from server
                val msg: String = response.errorBody()
                    ?.string()
                    ?.lineSequence()
                    ?.take(25)
                    ?.joinToString("\n")
                    ?: "Failed to acknowledge command `${command.commandCode}` (key: `${command.commandKey}`)!\n" +
                    "Reason: Cannot acknowledge command `${command.commandCode}`, API response code: `${response.code()}` with message: `${response.message()}`!"

                AppLoggerBridge.log(EventType.API_FAILURE, msg)
            }

            ApiResult.Success(
                isSuccessful = response.isSuccessful,
                data = body
            )
        } catch (ex: Exception) {
            // Network or conversion failures end up here and are returned as Error with value -1,
            // the same marker used for a missing machine id.
            val msg: String = ex.localizedMessage
                ?: ex.message
                ?: "Failed to acknowledge command!\n" +
                "Reason: Cannot acknowledge command `${command.commandCode}, API call failed with exception!"

            Timber.e(ex, msg)

            AppLoggerBridge.log(EventType.API_FAILURE, msg, ex)

            ApiResult.Error(
                message = msg,
                code = -1
            )
        }
    }

    /**
     * Manual test hook. After 15 s on the main looper it queues IDENTIFY and CAPTURE_SCREENSHOT
     * with random ids, which may be negative or repeat. IDENTIFY has no extraValue set here, so
     * the 30 s fallback applies.
     */
    fun testCommandManager() {
        Handler(Looper.getMainLooper()).postDelayed(
            {

                addCommands(
                    AppCommand(
                        id = Random().nextInt(),
                        commandKey = CommandCode.IDENTIFY.name
                    ),
                    AppCommand(
                        id = Random().nextInt(),
                        commandKey = CommandCode.CAPTURE_SCREENSHOT.name
                    ),
                )
            },
            15_000L
        )
    }
}
