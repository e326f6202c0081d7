/*
 * Drives MainActivity through Robolectric and checks what it shows at start: the folders it
 * creates depending on the permission state, and how D-pad keys move focus between the header and
 * the logger side panel. It also checks the quick info dialog's texts, its timed close and its
 * close button. Each test builds a new activity with start(), and up() resets shared state first.
 */
package pt.iservices.ismedia

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import java.io.File
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.iservices.ismedia.dialogs.DeviceDialogFragment
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.setMachineInfo
import pt.iservices.ismedia.ws.model.MachineInfo

/** The main screen as MainActivity builds it, its keys and quick info. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read on each access, so it always returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun up() {
        MediaProcessor.release() // no channel left playing by an earlier test in this JVM
        // quickInfoShowsTheDeviceFactsAndClosesItselfAfterItsTime expects tvAndroidId to show
        // exactly this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned controller holds
     * a resumed, visible activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A remote's key leaves touch mode before it reaches the activity (as ViewRootImpl does). */
    private fun MainActivity.press(keyCode: Int, up: Boolean = false): Boolean {
        // Focus moves by D-pad and requestFocus on views that are not focusable in touch mode only
        // work outside touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Only the DOWN result is returned: it tells whether the activity consumed the key, which
        // the navigation tests assert.
        val down = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // A view performs its click on the UP of DPAD_CENTER, so a click needs up = true.
        if (up) dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        return down
    }

    @Test
    fun mainScreenShowsMachineNameWelcomeStatusAndIdleLogo() {
        val info = Gson().fromJson("""{"name":"Lobby screen","identifier":"ID-7"}""", MachineInfo::class.java)
        // The machine info is stored before the activity starts, so the header reads it during
        // creation.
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
        // Direct children of mainLayout that are ImageView: exactly one is expected, the idle
        // logo.
        val logo = (0 until mainLayout.childCount).map { mainLayout.getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(1, logo.size)
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.container)!!.visibility)
    }

    @Test
    fun alreadyGrantedPermissionsStillCheckTheAppFolders() {
        // With both location permissions already granted, start() must make no request yet still
        // create the folders.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screenshots = File(app.getExternalFilesDir(null), "ismedia/screenshots")
        // Checked absent first, so the directory found afterwards was created by this start.
        assertFalse(screenshots.exists())

        val activity = start().get()

        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertTrue(screenshots.isDirectory)
    }

    @Test
    fun grantAnsweredToThePermissionRequestChecksTheAppFolders() {
        val activity = start().get()
        // Without grants the activity requests permissions during start, and Robolectric records
        // that last request.
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        val screenshots = File(app.getExternalFilesDir(null), "ismedia/screenshots")
        assertFalse(screenshots.exists())

        // Answers the recorded request with PERMISSION_GRANTED for every permission, one result
        // per requested name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        assertTrue(screenshots.isDirectory)
    }

    @Test
    fun remoteLeftThenCenterOpensTheDeviceDialog() {
        val activity = start().get()
        activity.loggerSidePanel.visibility = View.VISIBLE
        // Focus starts on the side panel's close button, so DPAD_LEFT has to cross to the header.
        activity.loggerSidePanel.closeLogsView.requestFocus()

        assertTrue(activity.press(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(activity.headerView.deviceInfo.isFocused)

        activity.press(KeyEvent.KEYCODE_DPAD_CENTER, up = true)
        // The dialog is shown through a fragment transaction, so the test waits until the fragment
        // found by DeviceDialogFragment.TAG is visible.
        idleUntil("device dialog") {
            (activity.supportFragmentManager.findFragmentByTag(DeviceDialogFragment.TAG) as? DeviceDialogFragment)?.isVisible == true
        }
    }

    @Test
    fun remoteRightAndDownMoveBetweenTheSidePanelsCloseButtonAndLog() {
        val activity = start().get()
        activity.loggerSidePanel.visibility = View.VISIBLE
        activity.headerView.deviceInfo.requestFocus()

        assertTrue(activity.press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(activity.loggerSidePanel.closeLogsView.isFocused)
        assertTrue(activity.press(KeyEvent.KEYCODE_DPAD_DOWN))
        // hasFocus rather than isFocused, since a view inside the scroll view may hold the focus.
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
        // Expected form is the rotation's name, a space, the number and º, for example a name
        // followed by "90º".
        assertEquals("${iSMedia.getInstance().rotationName} ${rotation}º",
            dialog.findViewById<TextView>(R.id.tvOrientation)!!.text.toString())

        // Looper time advances: after 4 s of the 5_000 ms the dialog still shows, and one more
        // second (5 s in all) closes it.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(4))
        assertTrue(dialog.isShowing)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun quickInfoCloseButtonClosesIt() {
        val activity = start().get()
        // autoDismiss = false, so only the close button closes this dialog.
        activity.showQuickInfoAlertDialog(autoDismiss = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog

        dialog.findViewById<View>(R.id.btnClose)!!.performClick()

        // The click dismisses at once, with no looper idling needed.
        assertFalse(dialog.isShowing)
    }
}
