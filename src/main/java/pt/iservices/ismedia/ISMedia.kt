/*
 * Holds the process-wide state of the app and starts its subsystems. onCreate records the start
 * time and the singleton, then sets up the logger, command, MQTT, connection and media processors
 * on one IO coroutine scope, and then probes root, the HDMI link and the screen; with root it also
 * grants permissions through su. Other code reaches the app through getInstance and the top-level
 * preference accessors, which read a lazily opened private SharedPreferences file and return null
 * instead of throwing when the instance is not yet set. A crash counter in a separate preferences
 * file limits automatic restarts, and an activity counter calls shutdownApp when the last activity
 * is destroyed. Machine settings are cached from preferences and exposed as flags, and the URL
 * helpers build https endpoints from the fixed API base.
 */
package pt.iservices.ismedia

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.webkit.URLUtil

import androidx.core.content.edit
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import java.io.File
import java.security.Security
import java.util.Locale

import kotlin.system.exitProcess

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.conscrypt.OpenSSLProvider

import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.ContentProcessorType
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.getMQTTServerHost
import pt.iservices.ismedia.helpers.SPreferences.getMachineInfo
import pt.iservices.ismedia.helpers.SPreferences.getOrientation
import pt.iservices.ismedia.helpers.SPreferences.setMachineInfo
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.command.CommandManager
import pt.iservices.ismedia.helpers.controllers.ChannelManager
import pt.iservices.ismedia.helpers.controllers.MediaPlayerController
import pt.iservices.ismedia.helpers.device.RootUtil
import pt.iservices.ismedia.helpers.exception_handler.GlobalExceptionHandler
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.mqtt.MqttManager
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.iservices.ismedia.ws.model.MediaPriority
import pt.iservices.ismedia.ws.model.Version

import timber.log.Timber

/**
 * Returns null instead of throwing when getInstance runs before onCreate has set the instance or
 * when opening the preferences fails, so callers chain with ?. instead of guarding startup order
 * themselves.
 */
inline val ismedia_sharedPreferences: SharedPreferences?
    get() = try {
        iSMedia.getInstance().iSMediaSP()
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
        null
    }

/**
 * Each read creates a new Editor from the preferences above and is null whenever they are null, so
 * a write through it before the app is created does nothing.
 */
inline val ismedia_sharedPreferencesEditor: SharedPreferences.Editor?
    get() = try {
        ismedia_sharedPreferences?.edit()
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
        null
    }

/**
 * One object per process whose reference is stored in the companion during onCreate; its fields
 * outlive MainActivity and are put back to their starting values by release.
 */
class iSMedia : MultiDexApplication() {
	/**
	 * SupervisorJob keeps one failing child coroutine from cancelling its siblings; shutdownApp
	 * cancels it, after which appScope can start no new work.
	 */
	private val applicationJob: CompletableJob = SupervisorJob()
	/**
	 * Handed to every subsystem in onCreate, so their coroutines run on the IO dispatcher and all
	 * stop when applicationJob is cancelled.
	 */
	val appScope = CoroutineScope(applicationJob + Dispatchers.IO)

	/**
	 * Read by checkHDMI, grantAllPermissions and the boot receiver; it changes only through
	 * setRooted.
	 */
	private var isRooted = false
	/**
	 * Set by MainActivity.onStart and cleared in release, so it is null until an activity has
	 * started.
	 */
	var mainActivity: MainActivity? = null
	var mediaController: MediaPlayerController? = null
	/**
	 * True while MainActivity has playback started; it keeps the status bar hidden and decides how
	 * displayChannel presents a new channel.
	 */
	private var isPagerRunning: Boolean = false
	var serverTime: Long = 0
	var cTimeMillis: Long = 0
	var updateAPK: Version? = null
	/**
	 * Cache behind machineInfo; while it is null the getter reads preferences again.
	 */
	private var _machineInfo: MachineInfo? = null
	private var priorities: List<MediaPriority>? = null
	var timeLimit: Long = 0

	val channelManager: ChannelManager by lazy { ChannelManager() }
	/**
	 * Set at the start of onCreate; shouldRestart measures uptime from it.
	 */
	private var startTime: Long = 0

	/**
	 * True when the app has been running for more than 10 seconds
	 * */
	fun shouldRestart() : Boolean {
		// Example: a crash 4 s after onCreate gives rt 4000, not above 10000, so
		// restartApplication treats it as a startup crash and exits without scheduling a relaunch.
		val ct = System.currentTimeMillis()
		val rt = ct - startTime
		return rt > 10000
	}

	/**
	 * Schedules a relaunch of the launcher activity 3 s ahead through AlarmManager and then kills
	 * the process on every path. retry_count in the internal_crash_tracker file counts consecutive
	 * relaunches; onCreate clears it once the app has stayed up for 15 s.
	 */
	fun restartApplication(context: Context) {
		val prefs = context.getSharedPreferences("internal_crash_tracker", Context.MODE_PRIVATE)
		val retryCount = prefs.getInt("retry_count", 0)
		val limit = 3

		// A crash in the first 10 s resets the counter and exits with no relaunch, so a fault
		// during startup cannot turn into a restart loop.
		if (shouldRestart().not()) {
			Timber.e("CRASH ON STARTUP: App crashed too quickly...")
			Timber.e("Shutting down ...")
			// commit returns only after the value is written, which matters because the process is
			// killed right after.
			prefs.edit().putInt("retry_count", 0).commit()
			Process.killProcess(Process.myPid())
			exitProcess(10)
		}

		// With limit 3 this admits retry_count 0 and 1, so at most two relaunches in a row; on the
		// next crash, with retry_count 2, the else branch resets the counter and the process just
		// ends.
		if (retryCount < limit - 1) {
			// Increment counter and save immediately
			prefs.edit().putInt("retry_count", retryCount + 1).commit()

			val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
			launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

			// FLAG_IMMUTABLE exists from API 23 on; FLAG_ONE_SHOT lets the pending intent be used
			// once.
			val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
			} else {
				PendingIntent.FLAG_ONE_SHOT
			}

			val pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, flags)
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			val delay = 3000L

			Timber.d("Restarting in `${delay}`ms... (Attempt: `${retryCount + 1}` / `$limit`)")
			// RTC does not wake the device; the alarm is due at wall-clock time now plus delay.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent)
		} else {
			Timber.e("CRASH LOOP DETECTED: Crash limit `$limit` reached...")
			Timber.e("Shutting down ...")
			// Reset counter for next manual launch
			prefs.edit().putInt("retry_count", 0).commit()
		}

		// Standard clean exit
		Process.killProcess(Process.myPid())
		// The process ends here on both branches, so the alarm set above is the only thing that
		// brings the app back.
		exitProcess(10)
	}

	/**
	 * Clear Cache & Stored Files
	 * **/
	private fun performSafeModeCleanup(context: Context) {
		// Deletes everything under the cache and files directories, including those directories
		// themselves; any exception is only logged.
		try {
			// Delete Cache Files
			context.cacheDir.let {
				deleteRecursive(it)
			}

			// Delete Stored Files (Application Data Files Directory)
			// This is where files saved with openFileOutput or internal storage reside.
			context.filesDir.let {
				deleteRecursive(it)
			}
			Timber.d("Safe Mode: Cache and Stored Files cleared.")
		} catch (e: Exception) {
			Timber.e(e, "Safe Mode cleanup failed")
		}
	}

	/**
	 * Depth-first, so children go before their directory, because File.delete does not remove a
	 * non-empty directory; delete results are ignored, and a null from listFiles ends the descent
	 * at that node.
	 */
	private fun deleteRecursive(fileOrDirectory: File) {
		if (fileOrDirectory.isDirectory) {
			fileOrDirectory.listFiles()?.forEach { child -> deleteRecursive(child) }
		}
		fileOrDirectory.delete()
	}

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(base)
		// MultiDex.install has to run here, before any class from a secondary dex file is loaded.
		MultiDex.install(this)
	}

	override fun onCreate() {
		super.onCreate()
		// Recorded first so shouldRestart measures from the start of onCreate.
		startTime = System.currentTimeMillis()

		// Set before the subsystems below run, because they and the preference accessors reach the
		// app through getInstance.
		instance = this
		GlobalExceptionHandler(applicationContext)
		// After 15 s on the main looper the crash counter is cleared, so restartApplication only
		// counts crashes that follow each other closely.
		Handler(Looper.getMainLooper()).postDelayed({
			val prefs = getSharedPreferences("internal_crash_tracker", Context.MODE_PRIVATE)
			val retryCount = prefs.getInt("retry_count", 0)

			if (retryCount > 0) {
				Timber.d("App stabilized for 15s. Resetting crash counter.")
				prefs.edit { putInt("retry_count", 0) }
			}
		}, 15000)

		Timber.d("!!! Application Started !!!")

		Timber.d("Initializing sub-systems...")
		// init all required processers
		AppLogger.setup(appScope, applicationContext)
		// Every subsystem gets the same appScope, so cancelling one job in shutdownApp stops all
		// their coroutines.
		CommandManager.setup(appScope)
		MqttManager.setup(appScope)
		ConnectionManager.setup(appScope)
		MediaProcessor.setup(appScope)
		Timber.d("Sub-systems initialized!")
		// Counts the activities, so the app shuts down when its last activity goes
		registerActivityLifecycleCallbacks(AppProcessObserver())

		// start listening for connectivity
		ConnectionManager.start(this)

		// start logging internal app events
		AppLoggerBridge.log(EventType.INFORMATION, "!!! Application Started !!!")

		// config MQTT Server
		ismedia_sharedPreferences?.getMQTTServerHost()?.let {
			// An empty stored host leaves MQTT unconfigured instead of pointing it at an empty
			// address.
			if (it.isNotEmpty()) {
				MqttManager.reconfigure(applicationContext, it)
			}
		}

		// Runs before checkHDMI and grantAllPermissions, both of which return early unless
		// isRooted is already set.
		checkRoot()
		checkHDMI()
		checkResolutionCapabilities()
		// Below Lollipop a Conscrypt OpenSSL provider is inserted at position 1 so it is preferred
		// for TLS; the getProvider check keeps it from being added twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Security.getProvider("Okhttp") == null) {
				Security.insertProviderAt(OpenSSLProvider("Okhttp"), 1)
		}

		setCustomBootAnimation()

		// Grant Permissions when possible
		grantAllPermissions(packageName)
	}

	/**
	 * Puts the playback state back to its starting values and releases the activity, player
	 * controller, channels and media processor; the subsystems and the coroutine scope stay alive,
	 * unlike in shutdownApp.
	 */
	fun release() {
		Timber.d("Releasing app resources...")
		mainActivity?.release()
		mainActivity = null
		isPagerRunning = false
		serverTime = 0
		updateAPK = null
		_machineInfo = null
		priorities = null
		timeLimit = 0
		cTimeMillis = 0
		mediaController?.release()
		mediaController = null
		channelManager.release()
		MediaProcessor.release()
	}

	/**
	 * Called when the last activity is destroyed; subsystems stop first, then cancelling
	 * applicationJob also cancels any of their coroutines still on appScope.
	 */
	fun shutdownApp() {
		Timber.d("!!! App Shutting Down !!!")

		Timber.d("Releasing sub-systems...")
		// clean processors
		AppLogger.stop()
		CommandManager.stop()
		MqttManager.stop()
		ConnectionManager.stop()
		Timber.d("Sub-systems released!")

		// cancel all app coroutines
		applicationJob.cancel()
	}

	/**
	 * Without root it only logs and returns. With root it builds one shell line, su -c followed by
	 * one pm grant command per permission separated by semicolons, and runs it through
	 * Utils.exeCMD. Example: on API 29 the list holds both storage permissions, both location
	 * permissions and SYSTEM_ALERT_WINDOW, giving five pm grant commands.
	 */
	private fun grantAllPermissions(mPackageName: String) {
		var cmdCommand = ""
		if (isRooted) {
			cmdCommand = "su -c "
		} else {
			Timber.d("Cannot grant all required permissions to: `$mPackageName`\nApp does not have privilegies")
			return
		}

		Timber.d("Granting all required permissions to: `$mPackageName`")
		val permissions: MutableList<String> = mutableListOf()

		// Write Permission
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			permissions.addAll(
					listOf(
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE
					)
			)
		}

		// Location Permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			permissions.addAll(
					listOf(
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION
					)
			)
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW)
		}

		if (permissions.isNotEmpty()) {
			for (item in permissions) {
				cmdCommand += "pm grant $mPackageName $item; "
			}
		}
		Utils.exeCMD(cmdCommand)
	}

	/**
	 * Logs the HDMI state read from sysfs through the shell and, when connected, the display info;
	 * if the first file gives no HDMI= line, a second sysfs file is read, where 1 means connected.
	 */
	private fun checkHDMI() {
		if (!isRooted) return
		val cmdOutput: String = Utils.execCmdWithResult("cat /sys/class/switch/hdmi/state")
		// replace removes every newline, not only the last one, so output of several lines is
		// joined into one.
		val output: String = if (cmdOutput.endsWith("\n")) {
			cmdOutput.replace("\n", "")
		} else {
			cmdOutput
		}

		val toCheck = "HDMI="
		// Example: HDMI=1 gives hdmiCode 1 and the display info is logged; a value that is not an
		// integer becomes 0 and nothing more is read.
		if (output.startsWith(toCheck)) {
			// 1 Connected
			// 0 Disconnected
			val hdmiCode = output.replace(toCheck, "").toIntOrNull() ?: 0
			Timber.d("HDMI state: `$hdmiCode`")
			AppLoggerBridge.log(EventType.INFORMATION, "HDMI state: `$hdmiCode`")

			if (hdmiCode == 1) {
				val vinfo: String = Utils.execCmdWithResult("cat /sys/class/display/vinfo")
				if (vinfo.isNotEmpty()) {
					val msg = "HDMI vinfo:\n\n$vinfo"
					Timber.d(msg)
					AppLoggerBridge.log(EventType.INFORMATION, msg)
				}
			}
		} else {
			val dpCmdOutput: String = Utils.execCmdWithResult("cat /sys/class/amhdmitx/amhdmitx0/hpd_state")
			val dpOutput: String = if (dpCmdOutput.endsWith("\n")) {
				dpCmdOutput.replace("\n", "")
			} else {
				dpCmdOutput
			}

			// 0 means DisConnected
			// 1 means Connected
			if (dpOutput.equals("1", true)) {
				val vinfo: String = Utils.execCmdWithResult("cat /sys/class/display/vinfo")
				if (vinfo.isNotEmpty()) {
					val msg = "HDMI vinfo:\n\n$vinfo"
					Timber.d(msg)
					AppLoggerBridge.log(EventType.INFORMATION, msg)
				}
			}
		}
	}

	/**
	 * RootUtil.checkRoot runs first and the branch below then reads isRooted; with root, the two
	 * packages named in the companion are force-stopped and then uninstalled.
	 */
	private fun checkRoot() {
		RootUtil.checkRoot()

		if (this.isRooted.not()) {
			Timber.w("!!! App has no `su` privileges !!!")
			AppLoggerBridge.log(EventType.ROOT_NOT_AVAILABLE, "!!! App has no `su` privileges !!!")
		} else {
			Timber.d("!!! App has `su` privileges !!!")
			AppLoggerBridge.log(EventType.ROOT_AVAILABLE, "!!! App has `su` privileges !!!")

			// Stop and uninstall the known kiosk apps
			val packagesListToUninstall: Array<String> = arrayOf(
					APP_CHINESE_VIDEO_KIOSK_PACKAGE_NAME,
					APP_CHINESE_VIDEO_KIOSK_PACKAGE_NAME2
			)

			Utils.forceStopPackages(packagesListToUninstall)
			Utils.uninstallPackages(packagesListToUninstall)
		}
	}

	/**
	 * Only logs the manufacturer and model.
	 */
	private fun setCustomBootAnimation() {

		val manufactor = android.os.Build.MANUFACTURER
		val model = android.os.Build.MODEL

		Timber.d("[manufactor : model] > [$manufactor : $model]")
	}

	/**
	 * Reads Resources.getSystem(), the system-wide metrics rather than this app's configuration,
	 * and logs resolution and density; a failure is logged as INFORMATION and startup goes on.
	 */
	private fun checkResolutionCapabilities() {

		try {
			// Initialize a resource instance with System API
			val r: Resources = Resources.getSystem()
			val msg1 = "Resolution: `${r.displayMetrics.widthPixels}x${r.displayMetrics.heightPixels}`"
			Timber.d(msg1)
			AppLoggerBridge.log(EventType.INFORMATION, msg1)

			val densityDpi: Int = r.displayMetrics.densityDpi
			val density: Float = r.displayMetrics.density
			val scaledDensity: Float = r.displayMetrics.scaledDensity

			val msg2: String = "Device Configuration" +
					"densityDpi: `$densityDpi`\n" +
					"smallestScreenWidthDp: `${r.configuration.smallestScreenWidthDp}`\n" +
					"screenWidthDp: `${r.configuration.screenWidthDp}`\n" +
					"density: `$density`\n" +
					"density: `$scaledDensity`\n"

			Timber.d(msg2)
			AppLoggerBridge.log(EventType.INFORMATION, msg2)

		} catch (e: Exception) {
			val msg = e.localizedMessage ?: e.message ?: "Fail to fetch device specs"
			Timber.e(e)
			AppLoggerBridge.log(EventType.INFORMATION, msg, e)
		}
	}

	/**
	 * Reading sharedPreferences before onCreate has set instance throws; the top-level accessor
	 * catches that.
	 */
	fun iSMediaSP(): SharedPreferences {
		return sharedPreferences
	}

	/**
	 * A stored -1 means no orientation was saved, and then the current configuration decides:
	 * portrait gives 90, anything else 0. Any exception also gives 0.
	 */
	val rotation: Int get() {
		try {
			val rotation = sharedPreferences.getOrientation()
			return if (rotation == -1) {
				if (resources.configuration.orientation
						== Configuration.ORIENTATION_PORTRAIT) 90 else 0
			} else {
				rotation
			}
		} catch (e: Exception) {
			Timber.e(e, e.localizedMessage)
		}
		return 0
	}

	/**
	 * Only the four right angles have names; any other value gives an empty string.
	 */
	val rotationName: String get() {
		return when (rotation) {
			0 -> "Horizontal"
			90 -> "Vertical"
			180 -> "Horizontal Invertida"
			270 -> "Vertical Invertida"
			else -> ""
		}
	}

	fun isRooted(): Boolean {
		return isRooted
	}

	fun setRooted(isRooted: Boolean) {
		this.isRooted = isRooted
	}

	fun isPagerRunning(): Boolean {
		return isPagerRunning
	}

	fun setPagerRunning(isPagerRunning: Boolean) {
		this.isPagerRunning = isPagerRunning
	}


	/**
	 * Always resolved from the same fixed string, so the processor type cannot change while the
	 * app runs; MainActivity branches on it throughout.
	 */
	val contentProcessorType: ContentProcessorType
		get() {
			return ContentProcessorType.toEnum("async")
		}

	fun getPriorities(): List<MediaPriority>? {
		return priorities
	}

	fun setPriorities(priorities: List<MediaPriority>?) {
		this.priorities = priorities
	}

	/**
	 * The getter reads preferences only while the cache is null, so a missing stored value is
	 * looked up again on every read. The setter updates the cache and writes through a new editor;
	 * without preferences only the cache changes.
	 */
	var machineInfo: MachineInfo?
		get() {
		if (_machineInfo == null) {
			_machineInfo = sharedPreferences.getMachineInfo()
		}
		return _machineInfo
	}
		set(machineInfo) {
		_machineInfo = machineInfo

		ismedia_sharedPreferencesEditor?.let {
			it.setMachineInfo(machineInfo)
		}
	}

	val debugMode: Boolean get() {
		return machineInfo?.debugMode ?: false
	}

	val fastMode: Boolean get() {
		return machineInfo?.fastMode ?: false
	}

	val showWebVersion: Boolean get() {
		return machineInfo?.showWebVersion ?: false
	}

	val safeMode: Boolean get() {
		// Safe mode is on unless the machine info says otherwise
		return machineInfo?.safeMode?: true
	}

	val portraitMode: Boolean get() {
		return machineInfo?.portraitMode ?: false
	}

	/**
	 * Example: a Portuguese locale for Portugal gives pt_PT; a locale with no country gives pt_
	 * with a trailing underscore.
	 */
	val appLocale: String get() {
		val l = Locale.getDefault()
		return "${l.language}_${l.country}"
	}

	/**
	 * getBaseUrl always ends in a slash, which removeSuffix drops before one slash is added back,
	 * and MID_POINT loses any leading slash, so the result is the base plus api/v3/ismedia/ with
	 * exactly one slash at the join.
	 */
	val apiUrl: String get() {
		return getBaseUrl()
				.trimIndent()
				.removeSuffix("/")
				.plus("/")
				.plus(MID_POINT.removePrefix("/"))
	}


	/**
	 * Upgrades an http scheme to https and adds a trailing slash when there is none.
	 */
	fun getBaseUrl(): String
	{
		var thisUrl: String = API_URL
		if (API_URL.startsWith("http://")) {
			thisUrl = API_URL.replace("http://", "https://")
		}

		if (!thisUrl.endsWith("/")) {
			thisUrl += "/"
		}

		return thisUrl
	}

	/**
	 * Empty input gives an empty string, and an absolute network URL is returned as is once http
	 * is upgraded to https; anything else is appended to source with exactly one slash between
	 * them. Example: /media/a.png becomes source without its trailing slash, then /media/a.png. A
	 * joined result that URLUtil rejects also gives an empty string.
	 */
	fun getUrlWith(
			source: String = getBaseUrl(),
			with: String
	): String {

		val relative = with.trimIndent()
		if (relative.isEmpty()) {
			// we don't accept empty string
			return ""
		}

		var secure = relative
		if (relative.startsWith("http://")) {
			secure = relative.replace("http://", "https://")
		}

		// We use URLUtil Android implementation to check if its a valid url
		if (URLUtil.isNetworkUrl(secure)) {
			return secure
		}

		val s = source
				.trimIndent()
				.removeSuffix("/")
				.plus("/")
				.plus(secure.removePrefix("/"))

		if (!URLUtil.isValidUrl(s)) {
			return ""
		}
		return s
	}

	/**
	 * Counts created minus destroyed activities; when the count falls back to 0, shutdownApp stops
	 * the subsystems and cancels appScope. Lifecycle callbacks arrive on the main thread, so the
	 * plain Int needs no locking.
	 */
	private inner class AppProcessObserver : Application.ActivityLifecycleCallbacks {
		private var activityCount = 0

		override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
			activityCount++
			Timber.d("!!! Activity created: `$activityCount` !!!")
		}

		override fun onActivityStarted(activity: Activity) {
		}

		override fun onActivityResumed(activity: Activity) {
		}

		override fun onActivityPaused(activity: Activity) {
		}

		override fun onActivityStopped(activity: Activity) {
		}

		override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
		}

		override fun onActivityDestroyed(activity: Activity) {
			Timber.d("!!! Activity destroyed: `$activityCount` !!!")
			activityCount -= 1
			if (activityCount == 0) {
				shutdownApp()
			}
		}

	}

	companion object {
		/**
		 * Set in onCreate; reading it earlier throws, which is why the top-level preference
		 * accessors catch exceptions.
		 */
		lateinit var instance: iSMedia

		@JvmStatic
		@JvmName("requireInstance") // the JVM name getInstance is taken by the getter of `instance`
		fun getInstance(): iSMedia = instance

		/**
		 * Kiosk App Package Names for uninstalling
		 */
		const val APP_CHINESE_VIDEO_KIOSK_PACKAGE_NAME = "com.tablet_app"
		const val APP_CHINESE_VIDEO_KIOSK_PACKAGE_NAME2 = "uni.cloud.media"
		const val APP_SETTINGS_ANDROID_TV_PACKAGE_NAME = "com.android.tv.settings"

		const val ENABLE_BOOT_ANIMATION_SET = false
		const val ENABLE_DPI_TOGGLE = false

		// base REST API endpoints
		private const val API_URL = "https://media-api.example/"
		private const val MID_POINT = "api/v3/ismedia/"


		/**
		 * Opened on first use from the application context of instance, as a private file named
		 * after the package with a _prefs suffix.
		 */
		private val sharedPreferences: SharedPreferences by lazy {
			with(instance.applicationContext) {
				getSharedPreferences("${packageName}_prefs", Context.MODE_PRIVATE)
			}
		}
	}

}
