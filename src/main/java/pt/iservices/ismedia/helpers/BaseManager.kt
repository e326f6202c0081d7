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
     * cancelling the shared scope. From setup on it is a child of the shared scope's job, so
     * cancelling the scope stops them too.
     */
    private var subSystemJob = SupervisorJob()

    open fun setup(backboneScope: CoroutineScope) {
        this.sharedScope = backboneScope
        subSystemJob = SupervisorJob(backboneScope.coroutineContext[Job])
        Timber.d("Initializing `${this::class.java.simpleName}`...")
    }

    /**
     * A cancelled job cannot start new children, so a fresh one replaces it before launching.
     */
    protected fun launchInSystem(block: suspend CoroutineScope.() -> Unit): Job {
        if (subSystemJob.isCancelled) {
            subSystemJob = SupervisorJob(sharedScope.coroutineContext[Job])
        }
        return sharedScope.launch(subSystemJob) { block() }
    }

    open fun stop() {
        // Only children are cancelled, so the job stays usable for later launches.
        subSystemJob.cancelChildren()
        Timber.d("${this::class.java.simpleName} stopped.")
    }
}
