/*
 * Binds an activity's status header: a status view, a status bar, a machine-name label and a row
 * of issue icons, all looked up by id at construction. updateErrorIcons logs each event and shows
 * the icon for its type, and the content-ready events hide all the icons again. Settings in shared
 * preferences decide whether the bar and the machine name are shown. release clears every view
 * reference, after which the view updates do nothing.
 */
package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import pt.iservices.ismedia.R
import pt.iservices.ismedia.getEnableFeedback
import pt.iservices.ismedia.getEnableIdentifierDisplay
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.logger
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.helpers.enum_.EventTypes

class CHeaderViewHolder(val view: AppCompatActivity) {
	var statusView: StatusView? = null
	private var statusBar: LinearLayout? = null
	private var machineName: TextView? = null
	var networkIssue: ImageView? = null
	var newVersionIssue: ImageView? = null
	var timeIssue: ImageView? = null
	private var webIssue: ImageView? = null
	private var criticalCrashIssue: ImageView? = null
	private var warningIssue: ImageView? = null
	private var imageIssue: ImageView? = null
	private var videoIssue: ImageView? = null
	private var cacheIssue: ImageView? = null
	val context: Context
		get() = view.baseContext

	/**
	 * The status bar's visibility is posted to the main looper, so it is applied after
	 * construction returns; with no preferences the bar is hidden.
	 */
	init {
		statusView = view.findViewById(R.id.statusView)
		statusView?.setStatusMessage(
			view.resources.getString(R.string.string_toolbar_title_welcome),
			view.resources.getString(R.string.string_toolbar_title_start_message)
		)
		statusView?.showProgressBars(false)
		statusBar = view.findViewById(R.id.statusBar)
		machineName = view.findViewById(R.id.machineName)
		networkIssue = view.findViewById(R.id.networkIssue)
		newVersionIssue = view.findViewById(R.id.newVersionIssue)
		timeIssue = view.findViewById(R.id.timeIssue)
		webIssue = view.findViewById(R.id.webIssue)
		criticalCrashIssue = view.findViewById(R.id.criticalCrashIssue)
		warningIssue = view.findViewById(R.id.warningIssue)
		imageIssue = view.findViewById(R.id.imageIssue)
		videoIssue = view.findViewById(R.id.videoIssue)
		cacheIssue = view.findViewById(R.id.cacheIssue)
		machineName?.text = ""
		hideErrorIssues()

		Handler(context.mainLooper).post {
			val isEnableFeedback = ismedia_sharedPreferences?.getEnableFeedback() ?: false
			setStatusBarVisible(isEnableFeedback)
		}
	}

	/**
	 * Logs first, passing the stack trace when an exception is given; without one, a null message
	 * is logged as the text "null". Any exception thrown while logging or updating views is caught
	 * and printed, so callers never receive it.
	 */
	fun updateErrorIcons(eventType: EventTypes,  e: Exception? = null, message: String? = null) {
		try {
			if (e != null) {
				logger?.log(eventType, message, e.stackTrace)
			} else {
				logger?.log(eventType, message.toString())
			}
			when (eventType) {
				EventTypes.READY_TO_DOWNLOAD_CHANNELS,
				EventTypes.CONTENT_READY -> {
					hideErrorIssues()
				}
				EventTypes.WEB_ERROR -> {
					webIssue?.visibility = View.VISIBLE
				}
				EventTypes.INVALID_TIME -> {
					timeIssue?.visibility = View.VISIBLE
				}
				EventTypes.YOUTUBE_ERROR, EventTypes.MEDIA_PLAYER_ERROR -> {
					videoIssue?.visibility = View.VISIBLE
				}
				EventTypes.VIDEO_ERROR -> {
					videoIssue?.visibility = View.VISIBLE
				}
				EventTypes.IMAGE_ERROR, EventTypes.WEB_IMAGE_ERROR -> {
					imageIssue?.visibility = View.VISIBLE
				}
				// For a message "disk full" the status shows "Disk full" under a fixed title; a
				// message of one character or less only switches on the icon.
				EventTypes.CACHE_ERROR -> {
					val msg = e?.message ?: ""
					if (msg.length > 1) {
						statusView?.setStatusMessage("Cache das configurações", msg.substring(0, 1).uppercase() + msg.substring(1))
					}
					cacheIssue?.visibility = View.VISIBLE
				}
				EventTypes.DOWNLOAD_ERROR -> {
					warningIssue?.visibility = View.VISIBLE
				}
				EventTypes.NOT_ENOUGH_SPACE -> {
					warningIssue?.visibility = View.VISIBLE
				}
				EventTypes.MEDIA_UPDATE_ERROR -> {
					criticalCrashIssue?.visibility = View.VISIBLE
				}
				// The snackbar goes to the app's current activity, which may differ from this
				// holder's, and shows the message upper-cased with Locale.ROOT.
				EventTypes.CRITICAL_CRASH -> {
					Utils.snack(
						iSMedia.instance.currentActivity,
						((e?.message ?: "")).uppercase(
							Locale.ROOT
						)
					)
					criticalCrashIssue?.visibility = View.VISIBLE
				}
				EventTypes.ON_STOP_DISPLAYING_ERROR -> {
					criticalCrashIssue?.visibility = View.VISIBLE
				}
				else -> {
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Icons are set to GONE rather than INVISIBLE, so hidden ones take no space in the row.
	 */
	private fun hideErrorIssues() {
		networkIssue?.visibility = View.GONE
		newVersionIssue?.visibility = View.GONE
		webIssue?.visibility = View.GONE
		timeIssue?.visibility = View.GONE
		videoIssue?.visibility = View.GONE
		criticalCrashIssue?.visibility = View.GONE
		warningIssue?.visibility = View.GONE
		imageIssue?.visibility = View.GONE
		cacheIssue?.visibility = View.GONE
	}

	/**
	 * Falls back to the machine identifier when the name is missing or empty; visibility depends
	 * only on the preference, so an empty label can still be shown.
	 */
	fun setMachineIdentifier() {
		val show = ismedia_sharedPreferences?.getEnableIdentifierDisplay() ?: false
		var name = iSMedia.instance.machineInfo?.name ?: ""
		if (name.isEmpty()) {
			name = iSMedia.instance.machineInfo?.identifier ?: ""
		}
		Log.i(
			"setMachineIdentifier",
			"name: $name - show: $show"
		)
		machineName?.text = name
		machineName?.visibility = if (show) View.VISIBLE else View.GONE
	}

	/**
	 * Posts to the main looper so it can be called from any thread; the change is applied after
	 * this method returns.
	 */
	fun setStatusBarVisible(isVisible: Boolean) {
		Handler(context.mainLooper).post {
			statusBar?.visibility = if (isVisible) View.VISIBLE else View.GONE
		}
	}

	/**
	 * Callbacks posted earlier that run after this find null references and skip their view
	 * updates.
	 */
	fun release() {
		statusView = null
		statusBar = null
		machineName = null
		networkIssue = null
		newVersionIssue = null
		timeIssue = null
		webIssue = null
		criticalCrashIssue = null
		warningIssue = null
		imageIssue = null
		videoIssue = null
		cacheIssue = null
	}

	/**
	 * Callback that receives log events, with the same parameters as updateErrorIcons.
	 */
	interface LogEventListener {
		fun onLogEventState(eventType: EventTypes, e: Exception? = null, message: String? = null)
	}
}
