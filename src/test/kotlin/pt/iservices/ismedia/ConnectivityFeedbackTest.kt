package pt.iservices.ismedia

import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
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
import pt.iservices.ismedia.helpers.SPreferences.setAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.setPopupsEnable
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.testsupport.LocalApiServer

/** Connectivity feedback on the main screen, with the probe answered by this machine. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS of the local server
class ConnectivityFeedbackTest {

    private val server = LocalApiServer()
    private val jvmDefaultSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun up() {
        // The probe's HttpsURLConnection keeps the JVM-wide default factory, which an earlier test
        // may have made with Conscrypt: use the JDK's, which trusts the stand-in's CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }.socketFactory)
        server.start()
        // ConnectionManager (a JVM-wide object) keeps the checker of the first app made in this
        // JVM; this test's app gets its own, as a fresh process would.
        ConnectionManager.connectionController = null
        ConnectionManager.start(RuntimeEnvironment.getApplication())
        // The connectivity message masks the device identifier, which needs one of some length
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun down() {
        server.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefaultSslFactory)
    }

    /** Texts of the snackbars added to the activity's content, each checked to sit at the top. */
    private fun watchSnackbars(activity: MainActivity): List<String> {
        val texts = CopyOnWriteArrayList<String>()
        activity.findViewById<FrameLayout>(android.R.id.content)!!.setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    if (child !is Snackbar.SnackbarLayout) return
                    assertEquals(Gravity.TOP, (child.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
                    texts.add(child.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
        return texts
    }

    @Test
    fun connectivityChangesShowTheTopSnackbarAndTheNetworkIconThenAReconnectAsksForTheConfiguration() {
        // iSMedia's preferences live as long as the JVM: an earlier test may have switched the calls off
        ismedia_sharedPreferencesEditor!!.setPopupsEnable(true)
        ismedia_sharedPreferencesEditor!!.setAPIPeriodicCallsEnable(true)
        idleUntil("the app's connectivity loop online") { ConnectionManager.isConnected() }
        server.on("player/get_configuration.php", status = 500) { "configuration refused here" }

        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val snackbars = watchSnackbars(activity)
        controller.start().postCreate(null).resume().visible()

        // The first report (online) shows no snackbar, and no network issue. It asks for the
        // configuration: wait until the app has handled the answer, as a call still in flight
        // drops the next one.
        idleUntil("first configuration answer handled") {
            AppLogger.currentLogFile?.readText()?.contains("configuration refused here") == true
        }
        assertEquals(View.GONE, activity.headerView.networkIssue.visibility)
        assertEquals(emptyList<String>(), snackbars)

        // The loop's next cycles find the network gone, then back
        server.probeReachable = false
        ConnectionManager.start(activity)
        idleUntil("offline snackbar and icon") {
            snackbars.lastOrNull()?.endsWith("is connected: `false`") == true &&
                activity.headerView.networkIssue.visibility == View.VISIBLE
        }

        val configurationRequests = server.requestsTo("player/get_configuration.php").size
        server.probeReachable = true
        ConnectionManager.start(activity)
        idleUntil("online snackbar and icon") {
            snackbars.lastOrNull()?.endsWith("is connected: `true`") == true &&
                activity.headerView.networkIssue.visibility == View.GONE
        }
        // The reconnect asks for the configuration again
        idleUntil("configuration after the reconnect") {
            server.requestsTo("player/get_configuration.php").size > configurationRequests
        }
    }
}
