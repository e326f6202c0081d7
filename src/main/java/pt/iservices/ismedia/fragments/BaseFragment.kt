package pt.iservices.ismedia.fragments

import androidx.fragment.app.Fragment
import pt.iservices.ismedia.adapters.MediaPlaybackAdapter
import pt.iservices.ismedia.helpers.views.HeaderView
import pt.iservices.ismedia.ws.model.Media
import timber.log.Timber

/**
 * Base of the media playback fragments built by [MediaPlaybackAdapter]: the media shown, its place
 * in the playlist and the listeners told when the display ends or fails.
 */
abstract class BaseFragment : Fragment() {

    var media: Media? = null

    var listener: MediaPlaybackAdapter.Callback? = null

    var logEventListener: HeaderView.LogEventListener? = null

    /** Position of [media] in the adapter's playlist. */
    var position: Int = 0

    /** True while the media is being displayed. */
    var isMediaVisible: Boolean = false

    /**
     * Milliseconds the media stays on screen: the media's duration, worked out first if it was
     * not yet. 0 without media.
     */
    val displayTime: Long
        get() = media?.run {
            if (mediaDuration <= 0L) calculateMediaUIDuration()
            mediaDuration
        } ?: 0L

    open fun onStartDisplaying() {
        Timber.d("`${javaClass.simpleName}` start displaying media `${media?.id}` at position `$position`")
    }

    open fun onStopDisplaying() {
        Timber.d("`${javaClass.simpleName}` stop displaying media `${media?.id}` at position `$position`")
    }

    open fun onStopMedia() {
        Timber.d("`${javaClass.simpleName}` stop media `${media?.id}`")
    }
}
