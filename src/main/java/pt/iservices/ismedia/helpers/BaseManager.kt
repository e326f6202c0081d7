package pt.iservices.ismedia.helpers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import timber.log.Timber

abstract class BaseManager {
    internal lateinit var sharedScope: CoroutineScope
    /**
     * Launched coroutines become children of this job, so cancelling it stops them without
     * cancelling the shared scope.
     */
    private var subSystemJob = SupervisorJob()

    open fun setup(backboneScope: CoroutineScope) {
        this.sharedScope = backboneScope
        Timber.d("Initializing `${this::class.java.simpleName}`...")
    }

    /**
     * A cancelled job cannot start new children, so a fresh one replaces it before launching.
     */
    protected fun launchInSystem(block: suspend CoroutineScope.() -> Unit): Job {
        if (subSystemJob.isCancelled) {
            subSystemJob = SupervisorJob()
        }
        return sharedScope.launch(subSystemJob) { block() }
    }

    open fun stop() {
        // Only children are cancelled, so the job stays usable for later launches.
        subSystemJob.cancelChildren()
        Timber.d("${this::class.java.simpleName} stopped.")
    }
}
