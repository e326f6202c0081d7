/*
 * Starts MainActivity through Robolectric's full lifecycle and checks that the header, status bar
 * and logger side panel views exist under their resource ids.
 */
package pt.iservices.ismedia

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.iservices.ismedia.helpers.views.HeaderView
import pt.iservices.ismedia.helpers.views.LoggerSidePanelView
import pt.iservices.ismedia.helpers.views.StatusView

/** MainActivity starts under the app's own manifest, resources and theme. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySmokeTest {

    @Test
    fun mainActivityStartsWithHeaderStatusBarAndSidePanel() {
        // use closes the controller after the checks, which takes the activity through to
        // destroyed.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertNotNull(activity.findViewById<HeaderView>(R.id.headerView))
            assertNotNull(activity.findViewById<StatusView>(R.id.statusView))
            assertNotNull(activity.findViewById<LoggerSidePanelView>(R.id.loggerSidePanel))
        }
    }
}
