package pt.iservices.ismedia

import kotlinx.coroutines.Job
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.iservices.ismedia.helpers.exception_handler.GlobalExceptionHandler

/** App start in iSMedia.onCreate, and its shutdown when the last activity goes. */
@RunWith(RobolectricTestRunner::class)
class ISMediaTest {

    @Test
    fun appStartsItsSubsystemsAndShutsDownWhenTheLastActivityIsDestroyed() {
        val app = RuntimeEnvironment.getApplication() as iSMedia
        assertSame(app, iSMedia.getInstance())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is GlobalExceptionHandler)
        val appJob = app.appScope.coroutineContext[Job]!!

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(appJob.isActive)

        // AppProcessObserver counts activities: the app stays up while one lives ...
        controller.pause().stop()
        assertFalse(appJob.isCancelled)
        // ... and shuts down (cancelling its scope) when the last one is destroyed.
        controller.destroy()
        assertTrue(appJob.isCancelled)
    }
}
