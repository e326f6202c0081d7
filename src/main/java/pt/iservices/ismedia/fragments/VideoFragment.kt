/*
 * Plays one local video file in a fragment and hands control on when playback ends, fails or runs
 * out of time. onResume calls onStartDisplaying, which checks the file, wires completion and error
 * listeners on the ScalableVideoView, prepares it asynchronously and then starts a display-time
 * timer. That timer and a second force-stop timer, both on the main looper, share the flags
 * canRestartPlayer and isForceStopEnable with the completion listener to choose between looping
 * and stopping. Each exit goes through onStopDisplaying, whose onStopMedia cancels both timers,
 * releases the player and resets the shared state before the listener gets the page position.
 */
package pt.iservices.ismedia.fragments

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider

import java.io.File

import pt.iservices.ismedia.R
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.helpers.SPreferences.isSoundEnable
import pt.iservices.ismedia.helpers.VideoCapabilities
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.authority
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.norvatra.scalablevideoview.ScalableVideoView

import timber.log.Timber

class VideoFragment : BaseFragment() {

    /**
     * Main-looper handler holding forceStopRunnable; non-null only from the display-time deadline
     * until stopForceStopTask.
     */
    private var forceStopHandler: Handler? = null

    private var handler: Handler? = null
    /**
     * True once the force-stop timer is armed; it keeps the timer from being armed twice.
     */
    private var isForceStopEnable = false
    /**
     * Set in onViewCreated and nulled by onStopMedia, so after a stop onStartDisplaying finds it
     * null and takes the failure path until the view is created again.
     */
    var videoView: ScalableVideoView? = null

    /**
     * While true, the completion listener loops a video that has a display time; the display-time
     * runnable clears it and onStopMedia sets it back.
     */
    private var canRestartPlayer: Boolean = true

    /**
     * Second deadline: ends the display if the video has not completed one more displayTime after
     * looping was switched off.
     */
    private var forceStopRunnable: Runnable = Runnable {
        if (isForceStopEnable) {
            onStopDisplaying()
        }
    }
    /**
     * Fires after displayTime. Example: with displayTime 10000 ms, looping stops at 10 s, and if
     * the current pass has not ended by then, the force stop fires at 20 s.
     */
    private val runnable: Runnable = Runnable {
        canRestartPlayer = false

        if (!isForceStopEnable) {
            isForceStopEnable = true
            forceStopHandler = Handler(Looper.getMainLooper())
            forceStopHandler!!.postDelayed(forceStopRunnable, displayTime)
        }
    }

    /**
     * Disarms and drops the force-stop timer; onStopMedia calls it so a stopped fragment is not
     * stopped again later by this timer.
     */
    private fun stopForceStopTask() {
        isForceStopEnable = false
        forceStopHandler?.removeCallbacks(forceStopRunnable)
        forceStopHandler = null
    }

    /**
     * Playback position in milliseconds as reported by the view; 0 when there is no view or the
     * player throws.
     */
    fun getPlayedTime(): Long {
        return try {
            videoView?.currentPosition?.toLong() ?: 0L
        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
            0L
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        videoView = view.findViewById(R.id.videoView)
    }

    override fun onResume() {
        super.onResume()
        onStartDisplaying()
    }

    /**
     * Posts the display-time runnable, reusing the handler if one exists; two calls without
     * stopTask queue the runnable twice.
     */
    private fun startTask() {
        try {
            if (handler == null) {
                handler = Handler(Looper.getMainLooper())
            }

            handler?.postDelayed(runnable, displayTime)
        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
    }

    /**
     * Drops pending display-time callbacks and the handler, so the next startTask creates a fresh
     * one.
     */
    private fun stopTask() {
        try {
            handler?.removeCallbacks(runnable)
            handler = null
        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
    }

    /**
     * Restarts the display-time countdown from zero; a force-stop timer that is already armed
     * stays pending.
     */
    fun restartTask() {
        stopTask()
        startTask()
    }

    override fun onStartDisplaying() {
        super.onStartDisplaying()
        // Prevents a second start while a video is already shown.
        if (isMediaVisible) return

        isMediaVisible = true

        try {
            val media = this.media

            if (videoView == null || media == null) {
                val msg = "Fail to display `${this::class.java.simpleName}` ...\n" +
                        "Reason: ScalableVideoView or Media is `null`!"
                Timber.w(msg)
                AppLoggerBridge.log(EventType.VIDEO_ERROR, msg)

                onStopDisplaying()
                return
            }

            // A missing size is read as 0 before the accessibility check; a non-numeric size
            // throws and lands in the catch below.
            if (MediaUtils.checkIfVideoFileIsAccessible(media.filePath, (media.fileSize ?: "0").toLong())) {
                videoView?.visibility = View.VISIBLE
                // The file reaches the player as a content URI from the FileProvider under the
                // context's authority, not as a raw path.
                val path: Uri = FileProvider.getUriForFile(requireContext(), requireContext().authority, (File(media.filePath)))
                videoView?.setDataSource(requireContext(), path)

                videoView?.setOnCompletionListener {
                    Timber.d("Video `${media.name}` ended...")

                    // Check if Media HasDisplayTime and restart the video player
                    if (media.hasDisplayTime) {
                        // canRestartPlayer turns false once displayTime has elapsed, so a video
                        // shorter than its display time loops until then, and the pass running at
                        // the deadline is the last.
                        if (canRestartPlayer) {
                            videoView?.restart()
                        } else {
                            onStopDisplaying()
                        }
                    } else {
                        // Media is without DisplayTime, then finish the video playback
                        onStopDisplaying()
                    }
                }

                videoView?.setOnErrorListener { mp, what, extra ->
                    val msg = "Fail to display `${this::class.java.simpleName}` ...\n" +
                            "Reason: `MediaPlayer` error occurred!\n" +
                            "Media `${media.name}`, at path: `${media.filePath}`\n" +
                            "MIMETYPE: ${VideoCapabilities.getMimeType(media.filePath)}\n" +
                            "MediaPlayer: `$mp`\n" +
                            "What: `${getMediaPlayerWhat(what)} ($what)`\n" +
                            "Extra: `${getMediaPlayerExtra(extra)} ($extra)`"
                    Timber.w(msg)
                    AppLoggerBridge.log(EventType.VIDEO_ERROR, msg)
                    logEventListener?.onLogEventState(EventType.VIDEO_ERROR, exception = null, message = "(${getMediaPlayerWhat(what)} | ${getMediaPlayerExtra(extra)})")

                    // The media is reported as REMOVED, with a missing id sent as 0, before the
                    // page is handed on.
                    listener?.onDisplayNextMediaFragment(PlaybackState.REMOVED, (media.id ?: "0").toLong())
                    onStopDisplaying()

                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return@setOnErrorListener true
                }

                // Volume is set in the prepared callback before start, so playback begins at the
                // chosen level; any preference result other than true, including missing
                // preferences, mutes.
                videoView?.prepareAsync {
                    // Option to disable Sound
                    if (ismedia_sharedPreferences?.isSoundEnable() == true) {
                        unmutePlayer()
                    } else {
                        mutePlayer()
                    }

                    it.start()
                }
            } else {
                val msg = "Fail to display `${this::class.java.simpleName}` ...\n" +
                        "Reason: Media file not accessible!\n" +
                        "Media `${media.name}`, at path: `${media.filePath}`\n" +
                        "MIMETYPE: ${VideoCapabilities.getMimeType(media.filePath)}"
                Timber.w(msg)
                AppLoggerBridge.log(EventType.VIDEO_ERROR, msg)
                logEventListener?.onLogEventState(EventType.VIDEO_ERROR, exception = null, message = "File: ${media.name} is not available/accessible")

                listener?.onDisplayNextMediaFragment(PlaybackState.REMOVED, (media.id ?: "0").toLong())
                onStopDisplaying()
            }
        } catch (exception: Exception) {
            val msg = exception.localizedMessage ?: exception.message ?: "Fail to display `${this::class.java.simpleName}` ...\n" +
                    "Media `${media?.name}` at path: `${media?.filePath}`!"
            Timber.e(exception)
            AppLoggerBridge.log(EventType.VIDEO_ERROR, msg, exception)
            logEventListener?.onLogEventState(EventType.VIDEO_ERROR, exception = exception, message = exception.message)

            onStopDisplaying()
        } finally {
            // Failure paths have already handed on through onStopDisplaying (which clears
            // isMediaVisible), so only a displayed video gets the display-time task.
            if (isMediaVisible) startTask()
        }
    }

    /**
     * Common exit: releases the player and timers, then reports this page's position to the
     * listener.
     */
    override fun onStopDisplaying() {
        super.onStopDisplaying()

        onStopMedia()

        listener?.onViewPageChange(position)
    }

    /**
     * Cleanup shared by each exit; the finally block resets the flags and view even when stop or
     * release throws.
     */
    override fun onStopMedia() {
        super.onStopMedia()

        // Timers are cancelled first so neither runnable can fire against a released player.
        stopTask()
        stopForceStopTask()

        try {
            if (videoView?.isPlaying() == true) {
                videoView?.stop()
            }
            videoView?.release()
        } catch (ex: Exception) {
            var msg = ex.localizedMessage ?: ex.message ?: "Fail to stop displaying `${this::class.java.simpleName}` ... " +
                    "Media `${media?.name}` at path: `${media?.filePath}`!"
            Timber.e(ex)
            AppLoggerBridge.log(EventType.ON_STOP_DISPLAYING_ERROR, msg, ex)
            logEventListener?.onLogEventState(EventType.ON_STOP_DISPLAYING_ERROR, exception = ex, message = msg)
        }finally {
            canRestartPlayer = true
            videoView = null
            isMediaVisible = false
        }
    }

    /**
     * Names the two general MediaPlayer error codes; any other value is returned as its number.
     */
    private fun getMediaPlayerWhat(what: Int): String {
        return when(what) {
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
            else -> what.toString()
        }
    }

    private fun getMediaPlayerExtra(extra: Int): String {
        // Unlisted codes fall back to the number.
        return when(extra) {
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
            MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO"
            MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
            MediaPlayer.MEDIA_ERROR_SYSTEM -> "MEDIA_ERROR_SYSTEM"
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"
            else -> extra.toString()
        }
    }

    /**
     * Sets both left and right channel volumes to 0; unmutePlayer sets them to full 1.0.
     */
    private fun mutePlayer() {
        try {
            videoView?.setVolume(0F, 0F)
        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
    }

    private fun unmutePlayer() {
        try {
            videoView?.setVolume(1F, 1F)
        } catch (exception: Exception) {
            Timber.e(exception, exception.localizedMessage)
        }
    }

    companion object {

        const val TAG: String = "VideoFragment"

        /**
         * Creates a bare fragment with no arguments bundle.
         */
        @JvmStatic
        fun newInstance(): VideoFragment {
            return VideoFragment()
        }
    }
}
