package pt.iservices.ismedia

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.iservices.ismedia.dialogs.DeviceDialogFragment
import pt.iservices.ismedia.helpers.SPreferences.setMachineInfo
import pt.iservices.ismedia.helpers.SPreferences.setPopupsEnable
import pt.iservices.ismedia.testsupport.LocalApiServer
import pt.iservices.ismedia.ws.model.MachineInfo

/** Issue 4 jobs 2-4 and issue 9 job 3: the main screen as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's TLS of the local server
class MainActivityTest {

    private val server = LocalApiServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun up() {
        server.start()
        // The connectivity log line masks the device identifier, which needs one of some length
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    @After
    fun down() = server.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun mainScreenShowsMachineNameWelcomeStatusAndIdleLogo() {
        val info = Gson().fromJson("""{"name":"Lobby screen","identifier":"ID-7"}""", MachineInfo::class.java)
        ismedia_sharedPreferencesEditor!!.setMachineInfo(info)

        val activity = start().get()

        assertEquals("Lobby screen", activity.headerView.machineName.text.toString())
        assertEquals(View.VISIBLE, activity.headerView.machineName.visibility)
        val status = activity.findViewById<TextView>(R.id.contentText)!!.text.toString()
        assertEquals("Welcome to iSMedia\nStarting up…", status)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
        assertEquals(View.GONE, activity.loggerSidePanel.visibility)
        // The idle logo sits in the middle of the main layout until a channel plays
        val mainLayout = activity.findViewById<RelativeLayout>(R.id.mainLayout)!!
        val logo = (0 until mainLayout.childCount).map { mainLayout.getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(1, logo.size)
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.container)!!.visibility)
    }

    @Test
    fun alreadyGrantedPermissionsStillCheckTheAppFolders() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screenshots = File(app.getExternalFilesDir(null), "ismedia/screenshots")
        assertFalse(screenshots.exists())

        val activity = start().get()

        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertTrue(screenshots.isDirectory)
    }

    @Test
    fun grantAnsweredToThePermissionRequestChecksTheAppFolders() {
        val activity = start().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        val screenshots = File(app.getExternalFilesDir(null), "ismedia/screenshots")
        assertFalse(screenshots.exists())

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        assertTrue(screenshots.isDirectory)
    }

    private fun shownSnackbarText(activity: MainActivity): String? {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
        val bar = (0 until content.childCount).map { content.getChildAt(it) }
            .firstOrNull { it is Snackbar.SnackbarLayout } ?: return null
        assertEquals(Gravity.TOP, (bar.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        return bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun connectivityChangesShowTheTopSnackbarAndTheNetworkIcon() {
        ismedia_sharedPreferencesEditor!!.setPopupsEnable(true)
        server.probeReachable = false

        val controller = start()
        val activity = controller.get()

        idleUntil("offline icon") { activity.headerView.networkIssue.visibility == View.VISIBLE }
        idleUntil("offline snackbar") { shownSnackbarText(activity)?.endsWith("is connected: `false`") == true }
        assertTrue(shownSnackbarText(activity)!!.contains("XX:XX:XX:XX:XX:XX:cd:ef"))
        // ... then the machine configuration is asked for
        server.awaitRequest("player/get_configuration.php")

        server.probeReachable = true
        controller.pause().resume()

        idleUntil("online icon") { activity.headerView.networkIssue.visibility == View.GONE }
        idleUntil("online snackbar") { shownSnackbarText(activity)?.endsWith("is connected: `true`") == true }
    }

    @Test
    fun remoteLeftThenCenterOpensTheDeviceDialog() {
        val activity = start().get()

        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)))
        assertTrue(activity.headerView.deviceInfo.isFocused)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        idleUntil("device dialog") {
            (activity.supportFragmentManager.findFragmentByTag(DeviceDialogFragment.TAG) as? DeviceDialogFragment)?.isVisible == true
        }
    }

    @Test
    fun remoteRightAndDownMoveBetweenTheSidePanelsCloseButtonAndLog() {
        val activity = start().get()
        activity.loggerSidePanel.visibility = View.VISIBLE

        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertTrue(activity.loggerSidePanel.closeLogsView.isFocused)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(activity.loggerSidePanel.scrollView.hasFocus())
    }

    @Test
    fun quickInfoShowsTheDeviceFactsAndClosesItselfAfterItsTime() {
        val activity = start().get()

        activity.showQuickInfoAlertDialog(autoDismiss = true, duration = 5_000)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("1.7.13 (85)", dialog.findViewById<TextView>(R.id.tvAppVersion)!!.text.toString())
        assertEquals("0123456789abcdef", dialog.findViewById<TextView>(R.id.tvAndroidId)!!.text.toString())
        val rotation = iSMedia.getInstance().rotation
        assertEquals("${iSMedia.getInstance().rotationName} ${rotation}º",
            dialog.findViewById<TextView>(R.id.tvOrientation)!!.text.toString())

        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(4))
        assertTrue(dialog.isShowing)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun quickInfoCloseButtonClosesIt() {
        val activity = start().get()
        activity.showQuickInfoAlertDialog(autoDismiss = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        dialog.findViewById<View>(R.id.btnClose)!!.performClick()

        assertFalse(dialog.isShowing)
    }
}
