/*
 * Builds MainActivity under Robolectric, writes entries through AppLoggerBridge and checks the
 * text of the activity's logger side panel. Writing and panel updates finish asynchronously, so
 * each step waits with idleUntil before it checks.
 */
package pt.iservices.ismedia.helpers.views

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.idleUntil

/** The live side panel shows AppLogger's recent entries and follows its file. */
@RunWith(RobolectricTestRunner::class)
class LoggerSidePanelViewTest {

    @Test
    fun panelShowsRecentEntriesFollowsTheFileAndItsCloseButtonHidesIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppLoggerBridge.log(EventType.API_FAILURE, "first entry")
        // The entry is in AppLogger's current file before the panel is shown, so the panel's first
        // load can read it.
        idleUntil("the entry written") { AppLogger.currentLogFile?.readText()?.contains("first entry") == true }

        val panel = activity.loggerSidePanel
        panel.visibility = View.VISIBLE
        idleUntil("the recent entries shown") { panel.logsView.text.contains("first entry") }

        // Logged while the panel is already visible, so the panel must pick it up from the file
        // without being reopened.
        AppLoggerBridge.log(EventType.API_FAILURE, "second entry")
        idleUntil("the new entry followed") { panel.logsView.text.contains("second entry") }

        panel.closeLogsView.performClick()
        // Checked at once, with no wait, after the click.
        assertEquals(View.GONE, panel.visibility)
    }
}
