/*
 * Shows one Media item at a time as a fragment inside a FrameLayout, choosing a web, image or
 * video fragment by the item's file type. The constructor at once shows position 0, and
 * setCurrentItem and update later replace the shown fragment through the same path. Each
 * transaction is executed at once, so the new fragment is attached when the call returns. After
 * release clears the shared references, later calls find no manager or list and show nothing.
 */
package pt.iservices.ismedia.adapters

import android.util.Log
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import pt.iservices.ismedia.fragments.BaseFragment
import pt.iservices.ismedia.fragments.ImageFragment
import pt.iservices.ismedia.fragments.VideoFragment
import pt.iservices.ismedia.fragments.WebFragment
import pt.iservices.ismedia.helpers.enum_.EventTypes
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.views.CHeaderViewHolder
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.logger
import pt.iservices.ismedia.ws.model.Media

/**
 * Builds and commits the first fragment during construction, so the container must already have a
 * non-zero id.
 */
class AdapterV2(
    container: FrameLayout,
    fm: FragmentManager,
    list: List<Media>,
    adapterV2Listener: AdapterV2Listener,
    private val logEventListener: CHeaderViewHolder.LogEventListener
) {
    private var fragmentManager: FragmentManager? = fm
    private var medias: List<Media>? = list
    private var currentItemPos: Int = 0
    private var listener: AdapterV2Listener? = adapterV2Listener
    private var container: FrameLayout? = container
    var isUpdating: Boolean = false

    init {
        onRun()
    }

    private fun onRun() {
        try {
            val transaction = fragmentManager?.beginTransaction()
            // A null container gives 0, which skips the transaction.
            val frameId = container?.id ?: 0
            val fragment = getFragment(currentItemPos)
            if (fragment != null && frameId != 0) {
                transaction?.replace(frameId, fragment)
                transaction?.addToBackStack(null)
                transaction?.commitAllowingStateLoss()
                // Runs the commit now instead of posting it, so getFragByPosition can find the new
                // fragment right after this call.
                fragmentManager?.executePendingTransactions()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        System.gc()
    }

    fun setCurrentItem(nPos: Int) {
        // Positions outside the list are ignored. With 3 items, 3 or -1 leave the current fragment
        // as it is.
        if (nPos >= 0 && nPos < count()) {
            this.currentItemPos = nPos
            onRun()
        }
    }

    /**
     * With 3 items, position 1 gives 2 < 3, which is true, and position 2 gives false.
     */
    fun canMoveForward(position: Int): Boolean = (position + 1) < count()

    fun count(): Int = medias?.size ?: 0

    /**
     * Searches the attached fragments for a web, image or video fragment whose stored position
     * matches, and skips any other fragment.
     */
    fun getFragByPosition(position: Int): Fragment? {
        val fragments = fragmentManager?.fragments ?: emptyList()
        if (fragments.isEmpty())
            return null

        for (fragment in fragments) {
            when (fragment) {
                is ImageFragment -> {
                    if (fragment.getPosition() == position)
                        return fragment
                }

                is WebFragment -> {
                    if (fragment.getPosition() == position)
                        return fragment
                }

                is VideoFragment -> {
                    if (fragment.getPosition() == position)
                        return fragment
                }
            }
        }

        return null
    }

    /**
     * Returns null for an empty list, a missing index, an unknown file type or any exception, and
     * onRun then shows nothing.
     */
    private fun getFragment(position: Int): Fragment? {
        try {
            val items = medias ?: emptyList()
            if (items.isEmpty())
                return null

            val item = items.getOrNull(position)
            if (item != null) {

                val ac = iSMedia.getInstance().channelManager.activeChannel
                // With no active channel the id falls back to 0. A non-numeric id makes toLong
                // throw, which the catch below logs as a crash.
                val associationId = ac?.associationId?:"0"
                val channelId = associationId.toLong()
                val fragment = when(item.fileType) {
                    FileType.Site -> WebFragment.newInstance()
                    FileType.Imagem -> ImageFragment.newInstance()
                    FileType.Video -> VideoFragment.newInstance()
                    else -> {
                        logger?.log(
                            EventTypes.UNKNOWN_MEDIA_TYPE,
                            "Media object type is missing, or was added a new that we don't know"
                        )
                        return null
                    }
                }

                // Every new fragment gets the adapter's listeners, its index and its item before
                // it is committed.
                fragment.setListener(listener)
                fragment.setLogEventListener(logEventListener)
                fragment.setPosition(position)
                fragment.setMedia(item)
                fragment.setChannelAssociationId(channelId)
                return fragment
            }

        } catch (e: Exception) {
            e.printStackTrace()
            logger?.log(
                EventTypes.CRITICAL_CRASH, e.message.toString(), e.stackTrace
            )
        }

        return null
    }

    /**
     * Resets the position to 0 and clears all fragments before showing the first item of the new
     * list. The update then clears isUpdating.
     */
    fun update(nList: List<Media>) {
        this.medias = nList
        this.currentItemPos = 0
        removeAll()
        onRun()
        isUpdating = false
    }

    private fun removeAll() {
        try {
            // The replaced fragments that onRun put on the back stack are dropped with it.
            if ((fragmentManager?.backStackEntryCount ?: 0) > 0) {
                fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            val fragments = fragmentManager?.fragments ?: emptyList()
            if (fragments.isEmpty())
                return

            Log.i("remove", "Removing fragments... " + fragments.size)
            val transaction = fragmentManager?.beginTransaction()
            // Stops the playing media of each BaseFragment before removing it. Other fragments
            // stay attached.
            fragments.forEach { fragment ->
                if (fragment is BaseFragment) {
                    when (fragment) {
                        is WebFragment -> {
                            fragment.performStopMedia()
                        }

                        is ImageFragment -> {
                            fragment.performStopMedia()
                        }

                        is VideoFragment -> {
                            fragment.performStopMedia()
                        }
                    }

                    transaction?.remove(fragment)
                }
            }

            transaction?.commitAllowingStateLoss()
            fragmentManager?.executePendingTransactions()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the fragments first, while the manager is still set. Afterwards count returns 0, so
     * setCurrentItem does nothing.
     */
    fun release() {
        try {
            removeAll()
            this.currentItemPos = 0
            this.container = null
            this.listener = null
            this.fragmentManager = null
            this.medias = null

            System.gc()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Each created fragment receives this listener. This class never calls these methods itself.
     */
    interface AdapterV2Listener {
        fun onViewPageChange(position: Int)
        fun onDisplayNextMediaFragment(state: PlaybackState, mediaId: Long?)
    }
}
