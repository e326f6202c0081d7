package pt.iservices.ismedia

import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.SPreferences.setPopupsEnable
import pt.iservices.ismedia.testsupport.LocalApiServer

/** Issue 4 job 3: connectivity feedback on the main screen, with the probe answered by this machine. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS of the local server
class ConnectivityFeedbackTest {

    private val server = LocalApiServer()

    @Before
    fun up() {
        server.start()
        // The connectivity message masks the device identifier, which needs one of some length
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun down() = server.stop()

    private fun shownSnackbarText(activity: MainActivity): String? {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
        val bar = (0 until content.childCount).map { content.getChildAt(it) }
            .firstOrNull { it is Snackbar.SnackbarLayout } ?: return null
        assertEquals(Gravity.TOP, (bar.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        return bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun connectivityChangesShowTheTopSnackbarAndTheNetworkIconThenAskForTheConfiguration() {
        ismedia_sharedPreferencesEditor!!.setPopupsEnable(true)
        server.probeReachable = false

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The snackbar goes away after its time (Robolectric's clock runs with the animations): keep what was shown
        var offline: String? = null
        idleUntil("offline snackbar and icon") {
            shownSnackbarText(activity)?.let { offline = it }
            offline?.endsWith("is connected: `false`") == true && activity.headerView.networkIssue.visibility == View.VISIBLE
        }

        // The app's connectivity loop finds the network back on its next cycle
        server.probeReachable = true
        ConnectionManager.start(activity)

        var online: String? = null
        idleUntil("online snackbar and icon") {
            shownSnackbarText(activity)?.let { online = it }
            online?.endsWith("is connected: `true`") == true && activity.headerView.networkIssue.visibility == View.GONE
        }
        // ... and then the machine configuration is asked for
        server.awaitRequest("player/get_configuration.php")
    }
}
