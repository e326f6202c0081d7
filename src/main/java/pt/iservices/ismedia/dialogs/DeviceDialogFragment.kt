package pt.iservices.ismedia.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.google.android.material.slider.Slider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.ContentProcessorType
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.isAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.isFeedbackEnable
import pt.iservices.ismedia.helpers.SPreferences.isIdentifierDisplayEnable
import pt.iservices.ismedia.helpers.SPreferences.isLogsSidePanelEnable
import pt.iservices.ismedia.helpers.SPreferences.isPopupsEnable
import pt.iservices.ismedia.helpers.SPreferences.isSoundEnable
import pt.iservices.ismedia.helpers.SPreferences.setAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.setFeedbackEnable
import pt.iservices.ismedia.helpers.SPreferences.setIdentifierDisplayEnable
import pt.iservices.ismedia.helpers.SPreferences.setLogsSidePanelEnable
import pt.iservices.ismedia.helpers.SPreferences.setPopupsEnable
import pt.iservices.ismedia.helpers.SPreferences.setSoundEnable
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.cache.CacheController
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.mqtt.MqttManager
import pt.iservices.ismedia.helpers.openMainSettings
import pt.iservices.ismedia.helpers.openWifiSettings
import pt.iservices.ismedia.helpers.toast
import pt.iservices.ismedia.helpers.views.RotateLayout
import pt.iservices.ismedia.iSMedia

import timber.log.Timber

/**
 * DeviceDialogFragment
 *
 * A dialog fragment that displays detailed information about the current device.
 *
 * Displays information such as:
 * - Device storage and memory
 * - Operating system version
 * - App version and unique device identifier
 * - Current date and storage
 * - Machine Channels
 *
 */
class DeviceDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "DeviceDialogFragment"
    }

    // Text views
    private lateinit var machineNameText: TextView
    private lateinit var channelsTextView: TextView
    private lateinit var dateTextView: TextView

    // MQTT status
    private lateinit var tvMqttStatus: TextView

    // Buttons
    private lateinit var btnAppReset: AppCompatButton
    private lateinit var btnDownload: AppCompatButton
    private lateinit var btnUpdate: AppCompatButton
    private lateinit var btnDisplayLogs: AppCompatButton
    private lateinit var btnRemoveLogs: AppCompatButton
    private lateinit var btnOpenLogs: AppCompatButton
    private lateinit var btnOpenWifiSettings: View
    private lateinit var btnGetUpdates: AppCompatButton
    private lateinit var btnClose: View
    private lateinit var btnOpenSettings: View

    // Display
    private lateinit var rotateView: RotateLayout
    private lateinit var btnScreenRotate: View
    private lateinit var tvOrientation: TextView

    // App info
    private lateinit var tvAppVersion: TextView
    private lateinit var tvAppBuildTarget: TextView
    private lateinit var tvNetworkName: TextView
    private lateinit var tvNetworkIP: TextView
    private lateinit var tvNetworkSignalStrength: TextView
    private lateinit var tvMacAddress: TextView
    private lateinit var tvAndroidId: TextView
    private lateinit var tvSystemTime: TextView
    private lateinit var tvDeviceSystemVersion: TextView

    // Disk space
    private lateinit var deviceSpaceTextView: TextView

    // Layouts
    private lateinit var displayOptionsLL: LinearLayout
    private lateinit var densityLL: LinearLayout

    // SeekBars and sliders
    private lateinit var dpiSlider: Slider
    private lateinit var btnDPIApply: AppCompatButton

    // Switches
    private lateinit var soundSwitch: SwitchCompat
    private lateinit var apiSwitch: SwitchCompat
    private lateinit var showMachineIdentifierSwitch: SwitchCompat
    private lateinit var popupsSwitch: SwitchCompat
    private lateinit var feedbackSwitch: SwitchCompat
    private lateinit var logsSidePanelSwitch: SwitchCompat

    // Variables
    private var nDensityDpi: Float = 0.0f


    /**
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.DeviceDialog)
    }


    /**
     * onCreateView
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null means no view is created, so onViewCreated does not run for this
        // instance.
        return try{inflater.inflate(R.layout.dialog_device_info, container, false)}
        catch (e: Exception) {
            // Falls back from the localized message to the plain message to a fixed text, so the
            // log entry always has a message.
            val logMsg = e.localizedMessage?:e.message?:"Fail to create `DeviceDialogFragment`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.DIALOG_ERROR, logMsg, e)
            return null
        }//END
    }//END ~ onCreateView


    /**
     * onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // One try covers every lookup and listener below, so an exception at any point leaves the
        // remaining listeners unset. The exception is logged rather than rethrown.
        try {
            // Find all views
            tvMqttStatus = view.findViewById(R.id.tvMqttStatus)
            rotateView = view.findViewById(R.id.rotateView)
            tvMacAddress = view.findViewById(R.id.tvMacAddress)
            tvNetworkName = view.findViewById(R.id.tvNetworkName)
            tvNetworkSignalStrength = view.findViewById(R.id.tvNetworkSignalStrength)
            tvSystemTime = view.findViewById(R.id.tvSystemTime)
            tvAppVersion = view.findViewById(R.id.tvAppVersion)
            tvDeviceSystemVersion = view.findViewById(R.id.tvDeviceSystemVersion)
            deviceSpaceTextView = view.findViewById(R.id.spaceText)
            tvAppBuildTarget = view.findViewById(R.id.tvAppBuildTarget)
            machineNameText = view.findViewById(R.id.machineNameText)
            channelsTextView = view.findViewById(R.id.channelsText)
            dateTextView = view.findViewById(R.id.dateText)
            btnOpenLogs = view.findViewById(R.id.btnOpenLogs)
            btnOpenWifiSettings = view.findViewById(R.id.btnOpenWifiSettings)
            btnDownload = view.findViewById(R.id.btnDownload)
            btnUpdate = view.findViewById(R.id.btnUpdate)
            btnDisplayLogs = view.findViewById(R.id.btnDisplayLogs)
            btnAppReset = view.findViewById(R.id.btnAppReset)
            apiSwitch = view.findViewById(R.id.apiSwitch)
            showMachineIdentifierSwitch = view.findViewById(R.id.showMachineIdentifierSwitch)
            popupsSwitch = view.findViewById(R.id.popupsSwitch)
            feedbackSwitch = view.findViewById(R.id.feedbackSwitch)
            btnGetUpdates = view.findViewById(R.id.btnGetUpdates)
            btnRemoveLogs = view.findViewById(R.id.btnRemoveLogs)
            tvAppVersion = view.findViewById(R.id.tvAppVersion)
            btnScreenRotate = view.findViewById(R.id.btnScreenRotate)
            btnClose = view.findViewById(R.id.btnClose)
            btnOpenSettings = view.findViewById(R.id.btnOpenSettings)
            tvOrientation = view.findViewById(R.id.tvOrientation)
            displayOptionsLL = view.findViewById(R.id.displayOptionsLL)
            densityLL = view.findViewById(R.id.densityLL)
            dpiSlider = view.findViewById(R.id.dpiSlider)
            btnDPIApply = view.findViewById(R.id.btnDPIApply)
            tvAndroidId = view.findViewById(R.id.tvAndroidId)
            soundSwitch = view.findViewById(R.id.soundSwitch)
            tvNetworkIP = view.findViewById(R.id.tvNetworkIP)
            logsSidePanelSwitch = view.findViewById(R.id.logsSidePanelSwitch)

            /**
             * apply system settings
             */
            btnOpenSettings.setOnClickListener {
                // context is null once the fragment is detached, so the click does nothing then.
                context?.openMainSettings()
            }


            /**
             * App density (DPI) apply changes
             */
            btnDPIApply.setOnClickListener { applyAppDensity() }


            /**
             * show the screen calibration dialog
             */
            btnScreenRotate.setOnClickListener{
                try {
                    activity?.supportFragmentManager?.let { fm ->
                        val existing = fm.findFragmentByTag(ScreenCalibrationDialogFragment.tag) as? DialogFragment
                        // A hidden instance already registered under the tag is shown again
                        // instead of building a new one.
                        if (existing != null && !existing.isVisible) {
                            existing.show(fm, ScreenCalibrationDialogFragment.tag)
                        } else {
                            val dialog = ScreenCalibrationDialogFragment()
                            dialog.isCancelable = true
                            dialog.show(fm, ScreenCalibrationDialogFragment.tag)
                        }//END IF
                    }
                }//END TRY
                catch (e: Exception) {
                    Timber.e(e,e.localizedMessage)
                }
            }


            /**
             * Button Close this dialog
             */
            btnClose.setOnClickListener { dismiss() }

            /**
             * Button to open the logs folder on the device
             */
            btnOpenLogs.setOnClickListener { openLogsDisplay() }

            /**
             * Button to open wifi settings menu
             */
            btnOpenWifiSettings.setOnClickListener {context?.openWifiSettings() }

            /**
             * Button to Download APK.
             */
            btnDownload.visibility = View.GONE

            // The button is hidden, and its click only shows a notice.
            btnDownload.setOnClickListener {
                context?.toast("Temporally not available!")
            }

            /**
             * Button to install APK.
             */
            btnUpdate.visibility = View.GONE

            btnUpdate.setOnClickListener {
                updateApplication()
            }

            btnRemoveLogs.setOnClickListener { removeLogs() }

            btnDisplayLogs.setOnClickListener {
                // Show side panel
                (activity as? MainActivity)?.apply {
                    runOnUiThread {
                        loggerSidePanel.visibility = View.VISIBLE
                    }
                }
                dismiss()
            }

           /**
            * App data clear and restart
            */
            btnAppReset.setOnClickListener{
                // Runs in a scope not tied to this fragment, so it keeps going after the dialog is
                // dismissed. MQTT sync is stopped on Dispatchers.IO before any data is removed; the
                // removal releases the player, so it runs on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    MqttManager.stopSync()
                    withContext(Dispatchers.Main) { removeAllDataAndRestartApp() }
                }//END ~ launch
            }//END ~ onClickListener btnAppReset


            /**
             * Set Logs Side panel enable/disable
             */
            logsSidePanelSwitch.setOnCheckedChangeListener { buttonView, isChecked  ->
                ismedia_sharedPreferencesEditor?.setLogsSidePanelEnable(isChecked)

                (activity as? MainActivity)?.apply {
                    runOnUiThread {
                        // The flag is saved before the panel is shown or hidden.
                        loggerSidePanel.visibility = if (isChecked) View.VISIBLE else View.GONE
                    }
                }
            }//END ~ onCheckedChangeListener logsSidePanelSwitch


            /**
              * Set APIs/Services Periodic sync enable/disable
              */
            apiSwitch.setOnCheckedChangeListener {
                // Only the stored flag changes here; nothing else is started or stopped.
                buttonView, isChecked ->
                // Save the setting to shared preferences
                ismedia_sharedPreferencesEditor?.setAPIPeriodicCallsEnable(isChecked)
            }

            /**
             * Show identifier in header switch
             */
            showMachineIdentifierSwitch.setOnCheckedChangeListener {
                // The header is refreshed after the flag is saved.
                compoundButton, checked ->
                // Save the setting to shared preferences
                ismedia_sharedPreferencesEditor?.setIdentifierDisplayEnable(checked)

                // Update UI
                (activity as? MainActivity)?.apply { runOnUiThread { headerView.setMachineIdentifier() } }
            }

            /**
             * Set if the media popups is visible
             */
            popupsSwitch.setOnCheckedChangeListener {
                // Only the stored flag changes here.
                compoundButton, checked ->
                // Save the setting to shared preferences
                ismedia_sharedPreferencesEditor?.setPopupsEnable(checked)

            }

            /**
             * Show application feedback sheet switch enable/disable
             */
            feedbackSwitch.setOnCheckedChangeListener { compoundButton, checked ->
                // Save the setting to shared preferences
                ismedia_sharedPreferencesEditor?.setFeedbackEnable(checked)

                // Update UI
                (activity as? MainActivity)?.headerView?.setStatusBarVisible(checked)
            }


            /**
             * Get Machine Updates manually
             */
            btnGetUpdates.setOnClickListener {
                // The toast only warns; updates are requested even when periodic API calls are
                // off.
                if (!apiSwitch.isChecked) context?.toast("Serviços API não estão ativos")

                // Nothing is requested when there is no media controller.
                iSMedia.getInstance().mediaController?.getMachineUpdates()
            }


            /**
             * Enable/Disable Application sounds
             */
            soundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                ismedia_sharedPreferencesEditor?.setSoundEnable(isChecked)
            }


        } catch (e: Exception) {
            val logMsg = e.localizedMessage?:e.message?:"Fail to create or process `DeviceDialogFragment` view!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.DIALOG_ERROR, logMsg, e)
        }
        //END
    }//END ~ onViewCreated


    /**
     * Apply App Density (DPI) changes
     *
     * Requires root permissions.
     * - Uses shell commands to modify system settings
     * - If changes are applied, the device will reboot
     *
     * called by:
     * @see btnDPIApply
     *
     */
    private fun applyAppDensity(){
        // Check root
        if (!iSMedia.getInstance().isRooted()) return

        //Get current Density value to do not run more than necessary
        val currentDpiDensity = resources.configuration.densityDpi.toFloat()

        // Check value and apply density changes using "wm density" command
        if(nDensityDpi > 0 && nDensityDpi != currentDpiDensity){
            try{
                // A slider value of 320.0 builds "su -c wm density 320 && reboot". This runs only
                // on a rooted device, for a positive value that differs from the current density.
                Utils.exeCMD("su -c wm density " + nDensityDpi.roundToInt() + " && reboot")
            }
            catch (e: Exception) {
                val logMsg = e.localizedMessage ?: e.message ?: "Fail to apply App Density!"
                Timber.e(e)
                AppLoggerBridge.log(EventType.CRITICAL_CRASH, logMsg, e)
            }
            //END
        }//END IF
    }//END ~ applyAppDensity


    /**
     * onDismiss
     */
    override fun onDismiss(dialog: DialogInterface) {
        Timber.d("onDismiss: `${this}`")
        super.onDismiss(dialog)
    }


    /**
     * onStart
     */
    override fun onStart() {
        Timber.d("onStart: `${this}`")
        super.onStart()
    }


    /**
     * onResume
     */
    override fun onResume() {
        Timber.d("onResume: `${this}`")
        super.onResume()
        // updateUI runs on every resume and sets each switch's isChecked after the listeners from
        // onViewCreated are already attached. Any switch whose stored value differs from its
        // current state fires its listener, which writes the same value back and reapplies the
        // side panel visibility or header state.
        updateUI()
    }


    /**
     * updateUI
     */
    fun updateUI() {
        // Clearing first means a failed status read leaves the field blank rather than showing a
        // stale state.
        tvMqttStatus.text = ""
        try{
            MqttManager.status().apply {
                tvMqttStatus.text = state.name
                // Green when connected, red for any other state.
                tvMqttStatus.setTextColor(if(isConnected()) Color.GREEN else Color.RED)
            }
        }//END TRY
        catch (e: Exception) {
            Timber.e(e,e.localizedMessage)
        }//END

        // setup slider
        dpiSlider.setLabelFormatter { value: Float -> "${value.toInt()}" }
        // The range is 100..500 in steps of 5, which gives 81 selectable densities.
        dpiSlider.stepSize = 5F
        dpiSlider.valueFrom = 100F
        dpiSlider.value = dpiSlider.valueFrom
        dpiSlider.valueTo = 500F
        dpiSlider.addOnChangeListener { slider, value, fromUser ->
            val logMsg = "On DPI Change:\nSlider: `$slider`\nValue: `$value`\nFrom User: `$fromUser`"
            Timber.d(logMsg)
            AppLoggerBridge.log(EventType.INFORMATION, logMsg)

            nDensityDpi = value

            // Enable apply button if current Density value and slider value are different
            val currentDpiDensity = resources.configuration.densityDpi.toFloat()
            // Both sides hold whole numbers, so comparing the floats exactly matches comparing the
            // densities.
            btnDPIApply.isEnabled = (nDensityDpi > 0 && nDensityDpi != currentDpiDensity)
        }

        // Rotation
        rotateView.angle = iSMedia.getInstance().rotation

        //Get current Density value to do not run more than necessary
        val currentDpiDensity = resources.configuration.densityDpi.toFloat()
        // Changing the slider value fires the listener registered above, which copies the value
        // into nDensityDpi, so the apply button below starts disabled when the density fits. The
        // Slider accepts only a value between valueFrom and valueTo that lands on a stepSize
        // multiple, so the density is shown at its nearest step inside 100..500.
        dpiSlider.value = ((currentDpiDensity / dpiSlider.stepSize).roundToInt() * dpiSlider.stepSize)
            .coerceIn(dpiSlider.valueFrom, dpiSlider.valueTo)
        btnDPIApply.isEnabled = (nDensityDpi > 0 && nDensityDpi != currentDpiDensity)

        // App display orientation information
        displayOptionsLL.visibility = if (iSMedia.getInstance().isRooted()) View.GONE else View.GONE
        // A rotation of 90 shows the rotation name followed by "90º". getRotation must yield an
        // integer for %d.
        tvOrientation.text = String.format(Locale.getDefault(), "%s %dº", iSMedia.getInstance().rotationName, iSMedia.getInstance().rotation)

        // Device MAC Address
        val macAddress = DeviceInfo.getMacAddress()
        // An empty MAC shows the "not available" text.
        tvMacAddress.text = macAddress.ifEmpty { getString(R.string.string_device_dialog_not_available) }

        // Verify active network connection
        DeviceInfo.getActiveNetworkInfo().apply {
            // A missing network info object and a network that is not connected both show the
            // not_connected text in all three fields.
            if(this != null && this.isConnected){
                // Update Wi-Fi name
                tvNetworkName.text = DeviceInfo.getSsid()

                // Update signal strength display
                tvNetworkSignalStrength.text = String.format(Locale.getDefault(), "%d%%", DeviceInfo.getWifiSignalStrength())

                // Update Local Ip Address
                val localIpAddress = DeviceInfo.getIpAddress()
                // An empty IP shows "-".
                tvNetworkIP.text = localIpAddress.ifEmpty { "-" }
            }//END IF
            else getString(R.string.not_connected).let {
                tvNetworkName.text = it
                tvNetworkIP.text = it
                tvNetworkSignalStrength.text = it
            }//END ELSE
        }//END

        // Current system time
        tvSystemTime.text = getString(R.string.string_device_dialog_not_available)

        try{
            // The month abbreviation follows the default locale. format receives the epoch
            // milliseconds as a Long, which DateFormat.format(Object) accepts as a Number.
            val sysDate = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault())
                .format(Calendar.getInstance().time.time)

            // On an empty result or an exception, the "not available" text set above stays.
            if(sysDate.isNotEmpty()) tvSystemTime.text = sysDate
        }//END TRY
        catch (e: Exception) { Timber.e(e,e.localizedMessage) }//END
        // Application version code
        tvAppVersion.text = String.format(Locale.getDefault(),"%s (%d)", "1.7.13", 85)

        // Device Android system version
        tvDeviceSystemVersion.text = String.format(Locale.getDefault(),"%s (SDK/Level %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

        // Device available/total memory
        DeviceInfo.getDeviceTotalMemory().apply total@{
            DeviceInfo.getDeviceAvailableStorage().apply {
                val percentage = toPercentage(this@total, this)
                deviceSpaceTextView.text = String.format(Locale.getDefault(),"[ %d (%d%%)/ %d ] MB", this, percentage, this@total)
            }//END
        }//END

        // App build variant info
        tvAppBuildTarget.text = String.format(Locale.getDefault(), "AMBIENTE DE %s", "PRODUÇÃO")

        // Machine info
        iSMedia.getInstance().machineInfo?.apply { machineNameText.text = this.identifier ?: this.name ?: "" }//END

        // Channels
        channelsTextView.text = getContentChannelsString()

        // Update date
        dateTextView.text = getLastUpdateDate()

        // App settings
        //Call API Periodic Sync
        apiSwitch.isChecked = ismedia_sharedPreferences?.isAPIPeriodicCallsEnable()?:false

        //Display Machine Identifier on Header
        showMachineIdentifierSwitch.isChecked = ismedia_sharedPreferences?.isIdentifierDisplayEnable()?:false

        //Display Machine Popups
        popupsSwitch.isChecked = ismedia_sharedPreferences?.isPopupsEnable()?:false

        //Display Machine Feedback sheet
        feedbackSwitch.isChecked = ismedia_sharedPreferences?.isFeedbackEnable()?:false

        //Display sound switch
        soundSwitch.isChecked = ismedia_sharedPreferences?.isSoundEnable()?:false

        //display logs
        logsSidePanelSwitch.isChecked = ismedia_sharedPreferences?.isLogsSidePanelEnable()?:false

        // Android Device ID
        tvAndroidId.text = DeviceInfo.getAndroidId()
    }//END ~ updateUI


    /**
     * removeAllDataAndRestartApp
     */
    internal fun removeAllDataAndRestartApp() {
        // Called on the main thread by the reset button's coroutine. The API cache is cleared
        // first. The delete-and-restart step runs only when a media controller exists; otherwise
        // only the cache is removed.
        Timber.d("Clearing all data and restarting app ...")

        //clear cache
        CacheController.removeAPICache()

        // Show toast
        context?.toast("Cache removida")

        // Clear iSMedia data
        iSMedia.getInstance().mediaController?.deleteAllAndRestartApp()
    }//END ~ void removeAllDataAndRestartApp()


    /**
     * Remove logs from the device except logs from the current session
     *
     */
    private fun removeLogs() {
        Timber.d("Removing logs except the current one...")

        AppLogger.clearAllLogFiles()

        // Clear logs from side panel
        (requireActivity() as? MainActivity)?.loggerSidePanel?.clearLogs()

        // Update UI
        context?.toast("Logs removidos")

        // Log the removal action
        Timber.d("Logs Removed!")
    }//END ~ removeLogs

    /**
     * Convert to percentage the available space compared to total space.
     *
     * @param total The total space available in the device.
     * @param available The available space in the device.
     * @return The percentage of available space.
     */
    private fun toPercentage(total: Long, available: Long): Int{
        // Integer division truncates: total 3 and available 2 give 66. Zero or negative inputs
        // give 0, and available above total gives more than 100.
        return if(total > 0 && available > 0)
            (((available * 100) / total).toInt())
        else 0
    }//END ~ toPercentage


    /**
     * openLogsDisplay
     */
    private fun openLogsDisplay() {
        try {

            val currentLogFile = AppLogger.currentLogFile
            val newLogFile = AppLogger.getLogDirectory()

            when {
                // Try to open current log file first
                currentLogFile != null -> {
                    val currentPath = currentLogFile.path
                    if (currentLogFile.exists()) {
                        try {

                            Intent(Intent.ACTION_VIEW).apply {

                                // The raw file path is used as the data URI with the
                                // "resource/folder" type.
                                setDataAndType(Uri.parse(currentPath),"resource/folder")

                                // The chooser opens only if some installed app resolves this
                                // intent; otherwise the logs directory is opened instead.
                                if(this.resolveActivityInfo(requireContext().packageManager, 0) != null) {

                                    val chooser = Intent.createChooser(this, "Abrir com...")
                                    startActivity(chooser)
                                }//END IF
                                else if (newLogFile != null) openLogsDirectory(newLogFile)
                            }//END
                        }//END TRY
                        catch (e: Exception){
                            val logMsg = e.localizedMessage?:e.message?:"Fail to open logs file/folder!"
                            Timber.e(e)
                            AppLoggerBridge.log(EventType.DIALOG_ERROR, logMsg, e)
                        }//END
                    }//END IF
                    else if (newLogFile != null && newLogFile.exists()) {
                        openLogsDirectory(newLogFile)
                    }//END ELSE IF
                    else Timber.w("Logs file and directory not found!")
                }
                // If current log file doesn't exist, open the logs directory
                newLogFile != null && newLogFile.exists() -> openLogsDirectory(newLogFile)

                // If neither exists, show error message
                else -> {
                    // The toast appears only when neither path is known; a known but missing
                    // directory is only logged.
                    if(currentLogFile == null && newLogFile == null)
                        context?.toast("Logs não encontrados!")
                    else Timber.w("Logs file and directory not found!")
                }//END
            }//END WHEN

        }//END TRY
        catch (e: Exception) {
            val logMsg = e.localizedMessage?:e.message?:"Fail to open logs file/folder!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.INFORMATION, logMsg, e)
        }//END
    }//END ~ openLogsDisplay


    /**
     * openLogsDirectory
     */
    private fun openLogsDirectory(logsDir: File){
        try{
            Intent(Intent.ACTION_VIEW).apply {
                val type = "*/*"

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val logUri = FileProvider.getUriForFile(requireContext(),"pt.iservices.ismedia.provider", logsDir)

                    setDataAndType(logUri,type)
                    // The content URI is readable only with this grant, which the chooser hands on.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                else {
                    // Before N a plain file URI is accepted.
                    setDataAndType(Uri.fromFile(logsDir), type)
                    flags = 0
                }

                // createChooser wraps the intent in the system chooser, which shows its own
                // message when no app can handle it.
                val chooser = Intent.createChooser(this, "Abrir com...")
                startActivity(chooser)
            }//END
        }//END TRY
        catch (e: Exception) {
            val logMsg = e.localizedMessage?:e.message?:"Fail to open logs file/folder!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.INFORMATION, logMsg, e)
        }//END
    }//END ~ openLogsDirectory


    /**
     * updateApplication
     */
    @Deprecated("Feature Temporally Disable! ... Until fix is implemented!")
    private fun updateApplication(){
        context?.toast("Temporally not available!")
    }//END ~ updateApplication


    /**
     * getLastUpdateDate
     */
    private fun getLastUpdateDate(): String {
        return try{
            val calendar = Calendar.getInstance(Locale.getDefault())

            // Server time is treated as seconds and scaled to milliseconds; a value of 60 becomes
            // 60000.
            calendar.timeInMillis = (iSMedia.getInstance().serverTime * 1000L) //Milliseconds
            SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault()).format(calendar.time)
        }//END TRY
        catch (e: Exception) {
            Timber.e(e,e.localizedMessage)
            ""
        }//END
    }//END ~ getLastUpdateDate


    /**
     * getContentChannelsString
     */
    private fun getContentChannelsString(): String{
        return try{
            // Each channel becomes "name - associationId" on its own line, and the trailing
            // newline is then dropped, so "A - 1\nB - 2\n" becomes "A - 1\nB - 2". trimIndent also
            // removes indentation common to all lines.
            val builder = StringBuilder()
            // The when is used as an expression over ContentProcessorType, so it must cover every
            // value; a new processor type needs its own branch here.
            val channels = when(iSMedia.getInstance().contentProcessorType){
                ContentProcessorType.LEGACY -> iSMedia.getInstance().channelManager.channelsList
                ContentProcessorType.ASYNC -> MediaProcessor.getAssociatedChannels()
            }//END WHEN ~ getContentProcessorType

            // A null channel list gives an empty string.
            channels?.forEach {
                val str = "${it.name} - ${it.associationId}"

                if(str.isNotEmpty()){
                    builder.append(str)
                    builder.append('\n')
                }//END IF
            }//END FOREACH

            // formatted channel list
            builder.toString().removePrefix("\n")
                .removeSuffix("\n")
                .trimIndent()
        }//END TRY
        catch (e: Exception) {
            Timber.e(e,e.localizedMessage)
            ""
        }//END
    }//END ~ getContentChannelsString
}//END ~ class DeviceDialogFragment
