/*
 * Checks BootReceiver by calling its onReceive directly with the application as context.
 * Robolectric's shadow of that application records which activity, if any, the receiver started.
 * The receiver must be the package's only BOOT_COMPLETED receiver, and it must start MainActivity
 * on a plain or rooted app but not for other broadcasts.
 */
package pt.iservices.ismedia

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** On BOOT_COMPLETED the manifest's BootReceiver starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test
    fun bootCompletedStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The receiver the manifest registers for BOOT_COMPLETED
        val resolved = app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
        // Exactly one name is expected, so a second BOOT_COMPLETED receiver in the package, or
        // none, fails here.
        assertEquals(listOf(BootReceiver::class.java.name), resolved.map { it.activityInfo.name })

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // Starting an activity from a receiver's context needs a new task, so the intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** On a rooted device whose root shell cannot run the start (no `am` here), the app is launched itself. */
    @Test
    fun rootedDeviceFallsBackToLaunchingTheAppWhenTheRootShellFails() {
        val app = RuntimeEnvironment.getApplication()
        // The rooted flag is set on the app singleton before onReceive, so the receiver takes its
        // rooted path.
        iSMedia.getInstance().setRooted(true)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun otherBroadcastsStartNothing() {
        val app = RuntimeEnvironment.getApplication()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        // null means the shadow recorded no started activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
