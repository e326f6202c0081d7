/*
 * Builds a header strip that shows the machine's name and a row of issue icons, one per error
 * category. Construction inflates the status layout, looks up the child views into the properties,
 * clears the name, hides every icon and shows or hides the status bar from the stored feedback
 * preference. Callers then pass events to updateErrorIcons, which turns icons on per category or
 * clears them all. setMachineIdentifier reads the stored machine info separately and decides
 * whether the name label is shown.
 */
package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.SPreferences.getMachineInfo
import pt.iservices.ismedia.helpers.SPreferences.isFeedbackEnable
import pt.iservices.ismedia.helpers.SPreferences.isIdentifierDisplayEnable
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.logger.legacy.EventType.*
import pt.iservices.ismedia.ismedia_sharedPreferences
import timber.log.Timber

class HeaderView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var deviceInfo: ImageView
    var statusBar: LinearLayout
    var machineName: TextView

    var networkIssue: ImageView
    var newVersionIssue: ImageView
    var timeIssue: ImageView
    var webIssue: ImageView
    var criticalCrashIssue: ImageView
    var warningIssue: ImageView
    var imageIssue: ImageView
    var videoIssue: ImageView
    var cacheIssue: ImageView

    /**
     * Its parameters and defaults match those of updateErrorIcons, so an event reported through
     * this callback can be passed straight to that method.
     */
    interface LogEventListener {
        fun onLogEventState(
            eventType: EventType,
            exception: Exception? = null,
            message: String? = null
        )
    }

    init {
        // Must run before the lookups below, since they search the views this call adds to the
        // layout.
        inflate(getContext(), R.layout.view_top_status, this)

        deviceInfo = findViewById(R.id.deviceInfo)
        statusBar = findViewById(R.id.statusBar)
        machineName = findViewById(R.id.machineName)

        networkIssue = findViewById(R.id.networkIssue)
        newVersionIssue =
            findViewById(R.id.newVersionIssue)
        timeIssue = findViewById(R.id.timeIssue)
        webIssue = findViewById(R.id.webIssue)
        criticalCrashIssue = findViewById(R.id.criticalCrashIssue)
        warningIssue = findViewById(R.id.warningIssue)
        imageIssue = findViewById(R.id.imageIssue)
        videoIssue = findViewById(R.id.videoIssue)
        cacheIssue = findViewById(R.id.cacheIssue)

        // Starts with an empty label and no icons, so nothing shows until an event or
        // setMachineIdentifier fills them in.
        machineName.text = ""
        hideErrorIssues()

        // Missing preferences count as disabled, so the status bar is then gone.
        val isFeedbackEnable: Boolean = ismedia_sharedPreferences?.isFeedbackEnable()
            ?: false
        setStatusBarVisible(isFeedbackEnable)
    }

    fun setStatusBarVisible(isVisible: Boolean) {
        statusBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    @Deprecated(
        message = "Function will be refactor to only handle status bar view's icons display!",
    )
    fun updateErrorIcons(
        eventType: EventType,
        exception: Exception? = null,
        message: String? = null,
    ) {
        // A failure here is logged, not rethrown, so a bad event never reaches the caller.
        try {
            when (eventType) {
                // Only these ready events hide icons; every error branch below only makes its icon
                // visible. Icons therefore build up, for example after IMAGE_ERROR then WEB_ERROR
                // both show, until the next CONTENT_READY or READY_TO_DOWNLOAD_CHANNELS.
                CONTENT_READY, READY_TO_DOWNLOAD_CHANNELS -> {
                    hideErrorIssues()
                }

                MEDIA_UPDATE_ERROR, ON_STOP_DISPLAYING_ERROR, CRITICAL_CRASH -> {
                    criticalCrashIssue.visibility = View.VISIBLE
                }

                INVALID_TIME -> {
                    timeIssue.visibility = View.VISIBLE
                }

                IMAGE_ERROR, WEB_IMAGE_ERROR -> {
                    imageIssue.visibility = View.VISIBLE
                }

                VIDEO_ERROR, YOUTUBE_ERROR, MEDIA_PLAYER_ERROR -> {
                    videoIssue.visibility = View.VISIBLE
                }

                WEB_ERROR -> {
                    webIssue.visibility = View.VISIBLE
                }

                CACHE_ERROR -> {
                    cacheIssue.visibility = View.VISIBLE
                }

                NOT_ENOUGH_SPACE, DOWNLOAD_ERROR -> {
                    warningIssue.visibility = View.VISIBLE
                }

                else -> {}
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Hides all nine issue icons, including networkIssue and newVersionIssue, which
     * updateErrorIcons never turns on. It leaves statusBar and machineName as they are.
     */
    private fun hideErrorIssues() {
        networkIssue.visibility = View.GONE
        newVersionIssue.visibility = View.GONE
        webIssue.visibility = View.GONE
        timeIssue.visibility = View.GONE
        videoIssue.visibility = View.GONE
        criticalCrashIssue.visibility = View.GONE
        warningIssue.visibility = View.GONE
        imageIssue.visibility = View.GONE
        cacheIssue.visibility = View.GONE
    }

    /**
     * With a name of "Lobby", the label shows "Lobby". With a null or empty name, it shows the
     * identifier. With no preferences or no machine info, it shows an empty string.
     */
    fun setMachineIdentifier() {
        val idDisplay: Boolean = ismedia_sharedPreferences?.isIdentifierDisplayEnable()
            ?: false

        // Prefer the machine name; fall back to the identifier when the name is empty
        val id: String = ismedia_sharedPreferences?.getMachineInfo()?.let { machineInfo ->
            val machineInfoName: String = machineInfo.name ?: ""
            if (machineInfoName.isNotEmpty() && machineInfoName.length > 0)
                machineInfo.name ?: ""
            else
                machineInfo.identifier ?: ""

        } ?: ""

        Timber.d(
            """
            Device Identifier: `$id`
            Allow ID Visibility: `$idDisplay`
        """.trimIndent()
        )

        machineName.text = id
        // The text is set even when the label is hidden, so it is already in place if the label is
        // shown later.
        machineName.visibility = if (idDisplay) View.VISIBLE else View.GONE
    }


}
