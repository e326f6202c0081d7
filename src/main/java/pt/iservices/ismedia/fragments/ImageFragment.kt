package pt.iservices.ismedia.fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import timber.log.Timber

/**
 * Shows the media's image file for its display time, then hands on to the next item. A file that
 * cannot be loaded is reported REMOVED and the next item is shown at once.
 */
class ImageFragment : BaseFragment() {
    private var handler: Handler? = null
    private val runnable = Runnable { onStopDisplaying() }

    var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView = view.findViewById(R.id.imageView)
    }

    override fun onResume() {
        super.onResume()

        onStartDisplaying()
    }

    private fun startTask() {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }

        handler?.postDelayed(runnable, displayTime)
    }

    private fun stopTask() {
        handler?.removeCallbacks(runnable)
        handler = null
    }

    override fun onStartDisplaying() {
        super.onStartDisplaying()

        // onResume calls this on every resume, so an image already showing is not loaded twice.
        if (isMediaVisible) return

        isMediaVisible = true

        val media = this.media
        try {
            val filePath = media?.filePath.orEmpty()
            val bitmap = if (MediaUtils.checkIfFileIsAccessible(filePath)) BitmapFactory.decodeFile(filePath) else null

            if (imageView == null || bitmap == null) {
                val msg = "Fail to display `${javaClass.simpleName}` ...\n" +
                        "Media `${media?.name}`, at path: `$filePath` could not be loaded!"
                Timber.w(msg)
                AppLoggerBridge.log(EventType.IMAGE_ERROR, msg)
                logEventListener?.onLogEventState(EventType.IMAGE_ERROR, null, "File: ${media?.name} is not available/accessible")
                listener?.onDisplayNextMediaFragment(PlaybackState.REMOVED, media?.id?.toLongOrNull())

                onStopDisplaying()
                return
            }

            imageView?.setImageBitmap(bitmap)
            imageView?.visibility = View.VISIBLE

            startTask()
        } catch (e: Exception) {
            val msg = e.localizedMessage ?: e.message ?: "Fail to display `${javaClass.simpleName}` ...\n" +
                    "Media `${media?.name}` at path: `${media?.filePath}`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.IMAGE_ERROR, msg, e)
            logEventListener?.onLogEventState(EventType.IMAGE_ERROR, e, msg)
            listener?.onDisplayNextMediaFragment(PlaybackState.REMOVED, media?.id?.toLongOrNull())

            onStopDisplaying()
        }
    }

    override fun onStopDisplaying() {
        super.onStopDisplaying()

        onStopMedia()

        listener?.onViewPageChange(position)
    }

    override fun onStopMedia() {
        super.onStopMedia()

        stopTask()

        imageView?.setImageDrawable(null)
        isMediaVisible = false
    }

    companion object {
        const val TAG = "ImageFragment"

        @JvmStatic
        fun newInstance() = ImageFragment()
    }
}
