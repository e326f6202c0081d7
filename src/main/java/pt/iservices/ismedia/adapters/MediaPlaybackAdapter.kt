package pt.iservices.ismedia.adapters

import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import pt.iservices.ismedia.fragments.BaseFragment
import pt.iservices.ismedia.fragments.ImageFragment
import pt.iservices.ismedia.fragments.VideoFragment
import pt.iservices.ismedia.fragments.WebFragment
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.views.HeaderView
import pt.iservices.ismedia.ws.model.Media
import timber.log.Timber

/**
 * Controla os fragmentos de reprodução das *medias* apresentados no [container].
 */
class MediaPlaybackAdapter(
    val container: FrameLayout,
    val manager: FragmentManager,
    var medias: List<Media>,
    val listener: Callback,
    private val logEventListener: HeaderView.LogEventListener,
) {
    // region Variables
    private var currentItemPos: Int = 0
    /**
     * True only while update() runs. The finally block resets it even when update() throws.
     */
    var isUpdating: Boolean = false
        private set
    // endregion

    init {
        // Inicia o primeiro currentItemPos.
        currentItemPos = 0

        // Faz a primeira chamada para que carregue a primeira página.
        onRun()
    }

    /**
     * False as soon as any media's file is unavailable. An empty list yields true.
     */
    val isMediasValid: Boolean
        get() {
            for (media in medias) {
                if (!media.fileState.isAvailable) {
                    return false
                }
            }
            return true
        }


    // region Helpers
    /**
     * Constrói o fragmento da currentItemPos e substitui-o no contentor.
     */
    private fun onRun() {

        try {
            // Obtemos o ID do contentor do fragmento (pode estar vazio).
            val containerId: Int = container.id

            // Construimos e obtemos o fragmento atual.
            val fragment = getFragment(currentItemPos) ?: return

            Timber.d("Displaying fragment `$currentItemPos` - `${fragment::class.java.simpleName}` ...")
            Timber.d("FragmentManager fragments size: `${manager.fragments.size}`")

            // Validamos e iniciamos a transação do fragmento.
            if (containerId != 0) {
                // An id of 0 means the container has no id, so replace() has nothing to target.
                // commitAllowingStateLoss lets the swap run after the activity has saved its
                // state, but then the swap is not kept on restore.
                manager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            // Every failure is logged as a critical crash and swallowed, so callers never see an
            // exception.
            val errMsg = e.localizedMessage ?: e.message ?: "Fail to run `MediaPlaybackAdapter`!"
            Timber.e(e, errMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errMsg, e)
        }
    }


    var currentItem: Int
        get() = currentItemPos
        set(newPosition) {
        if ((newPosition >= 0 && newPosition < count())) {
            currentItemPos = newPosition
            onRun()
        }
    }

    fun canMoveForward(position: Int): Boolean {
        // Example: with 3 medias, position 1 can move forward (2 < 3) but position 2 cannot (3 < 3
        // is false).
        return (position + 1) < count()
    }

    /**
     * Obtem a contagem total de medias.
     */
    fun count(): Int {
        return medias.size
    }


    /**
     * Obtem o fragmento baseado no [position] fornecido.
     * 3 tipos de fragmento: imagem, site e vídeo.
     */
    private fun getFragment(position: Int): BaseFragment? {
        try {
            if (medias.isEmpty()) return null

            // Obtem a media através do vetor de medias de acordo com a position.
            val media = medias.getOrNull(position) ?: return null

            val fragment = when (media.fileType) {
                FileType.Video -> VideoFragment.newInstance()
                FileType.Imagem -> ImageFragment.newInstance()
                FileType.Site -> WebFragment.newInstance()
                else -> {
                    AppLoggerBridge.log(EventType.UNKNOWN_MEDIA_TYPE,                        "Unknown Media type or missing!")
                    null
                }
            } ?: return null

            fragment.listener = listener
            fragment.logEventListener = logEventListener
            fragment.position = position
            fragment.media = media

            return fragment

        } catch (e: Exception) {
            val errMsg = e.localizedMessage ?: e.message ?: "Fail to get fragment for position: `$position`!"
            Timber.e(e, errMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errMsg, e)
            return null
        }
    }

    /**
     * Atualiza a lista de medias, remove todos os fragmentos (se houver) e carrega a primeira media.
     */
    fun update(newList: List<Media>) {
        isUpdating = true
        try {
            // Atualiza a lista de medias.
            medias = newList

            // Old fragments are stopped and removed before the first new media is shown.
            removeAll()

            // With an empty newList, 0 passes the range check, but no fragment is built, so the
            // container stays empty.
            currentItem = 0
        } finally {
            isUpdating = false
        }
    }

    /**
     * Removes all fragments of the [manager] if there are loaded.
     */
    private fun removeAll() {
        try {
            Timber.d("Removing `MediaPlaybackAdapter` fragments...")

            if (manager.backStackEntryCount > 0) {
                // A null name with INCLUSIVE pops every back stack entry.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            val fragments = manager.fragments
            if (fragments.isEmpty()) return

            Timber.d("Removing `${fragments.size}` fragments... ")

            // Inicia uma nova transação de fragmento para remover os fragmentos existentes.
            val transaction = manager.beginTransaction()

            for (fragment in fragments) {
                // Entries from manager.fragments are null-checked before removal.
                if (fragment != null) {
                    if (fragment is BaseFragment) {
                        // Playback is stopped before removal so media does not keep running while
                        // the fragment is torn down.
                        fragment.onStopMedia()
                    }

                    // Adiciona o fragmento atual à transação de remoção.
                    transaction.remove(fragment)
                }
            }
            transaction.commitAllowingStateLoss()

        } catch (e: Exception) {
            val errMsg = e.localizedMessage ?: e.message ?: "Fail to remove `MediaPlaybackAdapter` fragments!"
            Timber.e(e, errMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errMsg, e)
        } finally {

            System.gc()
        }
    }

    fun release() {
        try {
            removeAll()
            // After release, count() is 0 and canMoveForward() is always false.
            medias = emptyList()
            currentItemPos = 0
        } catch (e: Exception) {
            val errMsg = e.localizedMessage ?: e.message ?: "Fail to release `MediaPlaybackAdapter`!"
            Timber.e(e, errMsg)
            AppLoggerBridge.log(EventType.CRITICAL_CRASH, errMsg, e)
        } finally {
            System.gc()
        }

    }
    // endregion

    interface Callback {
        fun onViewPageChange(position: Int)
        fun onDisplayNextMediaFragment(state: PlaybackState, mediaId: Long?)
    }

    companion object {
        const val TAG = "MediaPlaybackAdapter"
    }
}
