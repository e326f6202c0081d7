/*
 * Checks connectivity in a loop through a ConnectivityChecker, keeps the last result and passes it
 * to one optional listener. start creates the checker on its first call, cancels any earlier loop
 * through stop, and then launches a new loop with launchInSystem. checkConnection runs one extra
 * check and sends the result on the main dispatcher. setup must run before either method, because
 * launchInSystem needs the shared scope.
 */
package pt.iservices.ismedia.helpers

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import pt.norvatra.isconnectivitychecker.ConnectivityChecker
import timber.log.Timber

object ConnectionManager : BaseManager() {
    private const val TAG = "ConnectionManager"
    private var isConnected = false
    private var onConnectionStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Only one listener is kept, so a new call replaces the old one and null removes it. The loop
     * calls it on the shared scope's dispatcher, not on Main.
     */
    fun setOnConnectionStateChanged(listener: ((Boolean) -> Unit)?) {
        onConnectionStateChanged = listener
    }

    /**
     * Whether the last connectivity check succeeded.
     */
    fun isConnected() = isConnected

    internal var connectionController: ConnectivityChecker? = null

    fun start(context: Context) {
        Timber.d("Starting `ConnectionManager`...")

        // lazily create the connectivity checker
        if (connectionController == null) {
            connectionController = ConnectivityChecker(context)
        }

        // cancel job
        stop()

        // The loop runs as a child of the subsystem job, and stop has just cancelled the earlier
        // children, so calling start again replaces the loop instead of adding a second one.
        launchInSystem {
            while (isActive) {
                try {
                    Timber.d("Starting job cycle...")

                    isConnected = connectionController?.asyncCheckConnection() ?: false
                    onConnectionStateChanged?.invoke(isConnected())

                    // Define how long to wait before the next check.
                    // A shorter interval if offline, a longer one if online.
                    val delayDuration = if (!isConnected()) 60_000L else 10 * 60_000L // 1 min vs 10 min

                    Timber.d("Postponing next job cycle... delay: `${delayDuration}ms`")
                    delay(delayDuration)
                } catch (error: Exception) {
                    Timber.e(
                        error,
                        "Connection check failed, retrying in 1 minute..."
                    )

                    // A cancellation thrown by the first delay is also caught here. This delay
                    // then throws it again at once, so stop still ends the loop.
                    delay(60_000L)
                }
            }
        }

        Timber.d("`ConnectionManager` started!")
    }

    /** Stops the manager and cancels its running jobs. */
    override fun stop() {
        super.stop()
    }

    fun checkConnection(context: Context, completion: ((Boolean) -> Unit)? = null) {
        Timber.d("Start Manual connection check ...")

        // lazily create the connectivity checker
        if (connectionController == null) {
            connectionController = ConnectivityChecker(context)
        }

        launchInSystem {
            // The result goes only to completion; it does not update isConnected or the listener.
            val online = connectionController?.asyncCheckConnection() ?: false
            withContext(Dispatchers.Main) {
                completion?.invoke(online)
            }
        }
    }
}
