package pt.iservices.ismedia.helpers.exception_handler

import android.app.AlarmManager
import android.content.Context
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import pt.iservices.ismedia.MainActivity

/** Thrown by [ThrowingKillProcess]: ends restartApplication before its exitProcess, as a real kill would. */
class ProcessKilled(pid: Int) : RuntimeException("killProcess($pid)")

/**
 * Process.killProcess that throws: restartApplication calls it right before exitProcess, so the
 * test JVM survives while everything the app does up to the kill (the relaunch alarm) is kept.
 */
@Implements(android.os.Process::class)
class ThrowingKillProcess : ShadowProcess() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "killProcess")
        fun throwingKillProcess(pid: Int): Unit = throw ProcessKilled(pid)
    }
}

/** A crash is logged and the app relaunched through AlarmManager, at most twice. */
@RunWith(RobolectricTestRunner::class)
// The app's classes are instrumented so that its System.currentTimeMillis follows Robolectric's clock.
@Config(shadows = [ThrowingKillProcess::class], instrumentedPackages = ["pt.iservices.ismedia"])
class GlobalExceptionHandlerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val retryCount get() =
        app.getSharedPreferences("internal_crash_tracker", Context.MODE_PRIVATE).getInt("retry_count", 0)

    private fun crash() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        assertThrows(ProcessKilled::class.java) {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
    }

    @Test
    fun crashAfterStartSchedulesTheRelaunchOfTheLauncherActivity() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))

        crash()

        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(AlarmManager.RTC, alarm!!.type)
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertEquals(1, retryCount)
    }

    @Test
    fun thirdCrashInARowExitsWithoutRelaunch() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        repeat(2) { attempt ->
            crash()
            val relaunch = alarms.nextScheduledAlarm
            assertNotNull("relaunch ${attempt + 1}", relaunch)
            assertEquals(attempt + 1, retryCount)
            alarmManager.cancel(relaunch!!.operation!!) // the relaunch has happened
        }

        crash()

        assertNull(alarms.nextScheduledAlarm)
        assertEquals(0, retryCount)
    }

    @Test
    fun crashWithinTenSecondsOfStartExitsWithoutRelaunch() {
        crash()

        assertNull(alarms.nextScheduledAlarm)
        assertEquals(0, retryCount)
    }
}
