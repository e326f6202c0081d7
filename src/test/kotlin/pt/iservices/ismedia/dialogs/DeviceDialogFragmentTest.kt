/*
 * Drives MainActivity's device dialog under Robolectric and checks what it shows and what its
 * controls change. Before each test, openDialog clears any channel left in the shared
 * MediaProcessor and fixes the Android ID, the disk figures and the machine info. It then builds
 * the activity and clicks the header's device-info button, so every test starts with the dialog
 * open and its root view captured. Each test reads or clicks views inside that view, then runs the
 * main looper with idle so that posted fragment transactions and preference listeners take effect
 * before the checks.
 */
package pt.iservices.ismedia.dialogs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.idleUntil
import pt.iservices.ismedia.oneImageChannel
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.isAPIPeriodicCallsEnable
import pt.iservices.ismedia.helpers.SPreferences.isFeedbackEnable
import pt.iservices.ismedia.helpers.SPreferences.isIdentifierDisplayEnable
import pt.iservices.ismedia.helpers.SPreferences.isLogsSidePanelEnable
import pt.iservices.ismedia.helpers.SPreferences.isPopupsEnable
import pt.iservices.ismedia.helpers.SPreferences.isSoundEnable
import pt.iservices.ismedia.helpers.SPreferences.setMachineInfo
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor
import pt.iservices.ismedia.ws.model.MachineInfo

/** The device dialog, opened from the header's device-info button. */
@RunWith(RobolectricTestRunner::class)
class DeviceDialogFragmentTest {

    /**
     * Built fresh in openDialog for each test; every fragment-manager lookup goes through it.
     */
    private lateinit var activity: MainActivity
    /**
     * The dialog's root view, taken once the fragment is visible; find and text search only inside
     * it.
     */
    private lateinit var view: View

    /**
     * Runs the main looper's tasks that are due now without moving its clock; clicks that post
     * fragment transactions need this before their effect can be seen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The !! makes a missing id fail at the lookup itself rather than as a later null error.
     */
    private fun <T : View> find(id: Int): T = view.findViewById<T>(id)!!
    private fun text(id: Int) = find<TextView>(id).text.toString()
    /**
     * False both when no fragment has the tag and when one exists but is not visible, so it works
     * as a check after closing as well as after opening.
     */
    private val dialogShown get() =
        (activity.supportFragmentManager.findFragmentByTag(DeviceDialogFragment.TAG) as? DeviceDialogFragment)?.isVisible == true

    @Before
    fun openDialog() {
        MediaProcessor.release() // no channel left by an earlier test in this JVM
        val app = RuntimeEnvironment.getApplication()
        // The dialog is expected to print this value unchanged in tvAndroidId.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // data partition: 1000 MB, 250 MB available (blocks of 4 KiB)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 256_000, 64_000, 64_000)
        // The identifier "ID-7" is what the machine-name field should show; it is saved before the
        // activity is built so the dialog reads it when it opens.
        ismedia_sharedPreferencesEditor!!.setMachineInfo(
            Gson().fromJson("""{"name":"Lobby screen","identifier":"ID-7"}""", MachineInfo::class.java))

        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.headerView.deviceInfo.performClick()
        idle()
        assertTrue(dialogShown)
        // requireView throws if the dialog has no view yet, so it comes only after idle and the
        // visibility check.
        view = (activity.supportFragmentManager.findFragmentByTag(DeviceDialogFragment.TAG) as DeviceDialogFragment).requireView()
    }

    @Test
    fun showsTheDeviceFacts() {
        assertEquals("1.7.13 (85)", text(R.id.tvAppVersion))
        // The expected text depends on the SDK level that Robolectric runs the test at.
        assertEquals("15 (SDK/Level 35)", text(R.id.tvDeviceSystemVersion))
        assertEquals("ID-7", text(R.id.machineNameText))
        assertEquals("0123456789abcdef", text(R.id.tvAndroidId))
        assertEquals("AMBIENTE DE PRODUÇÃO", text(R.id.tvAppBuildTarget))
        val app = iSMedia.getInstance()
        // Built from the application's own rotation fields rather than from literals, so the check
        // holds whatever orientation the app starts in.
        assertEquals("${app.rotationName} ${app.rotation}º", text(R.id.tvOrientation))
        // available of total, and the share that is available
        assertEquals("[ 250 (25%)/ 1000 ] MB", text(R.id.spaceText))
        // The space figures come from openDialog: 256,000 blocks × 4,096 bytes = 1,048,576,000
        // bytes, or 1000 MB, and 64,000 available blocks give 250 MB, which is 25% of the total.
        // The MQTT status and the clock vary from run to run, so only their presence is checked.
        assertTrue(text(R.id.tvMqttStatus).isNotEmpty())
        assertTrue(text(R.id.tvSystemTime).isNotEmpty())
        // written as hidden
        assertEquals(View.GONE, find<View>(R.id.btnDownload).visibility)
        assertEquals(View.GONE, find<View>(R.id.btnUpdate).visibility)
        assertEquals(View.GONE, find<View>(R.id.displayOptionsLL).visibility)
    }

    @Test
    fun switchesSaveTheirPreferencesAndTheMainScreenFollows() {
        // The same preferences the switches write to, read back after the clicks.
        val prefs = ismedia_sharedPreferences!!
        // Each switch starts from its saved value (the logs panel shows with it)
        assertTrue(find<SwitchCompat>(R.id.logsSidePanelSwitch).isChecked)
        assertEquals(View.VISIBLE, activity.loggerSidePanel.visibility)
        assertFalse(find<SwitchCompat>(R.id.popupsSwitch).isChecked)

        // Each click flips one switch away from its saved value, so every preference checked below
        // is the opposite of its starting state; popups, for instance, go from off to on and the
        // logs panel from on to off.
        listOf(R.id.logsSidePanelSwitch, R.id.feedbackSwitch, R.id.showMachineIdentifierSwitch,
            R.id.popupsSwitch, R.id.apiSwitch, R.id.soundSwitch).forEach { find<SwitchCompat>(it).performClick() }
        // The main screen reacts through posted work, so the looper must run before its views are
        // checked.
        idle()

        assertFalse(prefs.isLogsSidePanelEnable())
        assertEquals(View.GONE, activity.loggerSidePanel.visibility)
        assertFalse(prefs.isFeedbackEnable())
        assertEquals(View.GONE, activity.headerView.statusBar.visibility)
        assertFalse(prefs.isIdentifierDisplayEnable())
        assertEquals(View.GONE, activity.headerView.machineName.visibility)
        assertTrue(prefs.isPopupsEnable())
        assertFalse(prefs.isAPIPeriodicCallsEnable())
        assertFalse(prefs.isSoundEnable())
    }

    @Test
    fun buttonsOpenTheSettingsAndTheLogsPanelAndClose() {
        // The activity's shadow records each intent it starts, and nextStartedActivity takes them
        // out one at a time, in order.
        val shadow = shadowOf(activity)

        find<View>(R.id.btnOpenWifiSettings).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.nextStartedActivity.action)
        find<View>(R.id.btnOpenSettings).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadow.nextStartedActivity.action)
        // The logs open through a chooser, and the content URI goes with its read grant.
        find<View>(R.id.btnOpenLogs).performClick()
        // The started intent is the chooser; the log intent it wraps under EXTRA_INTENT carries
        // the URI and its flags.
        val logs = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(logs.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The panel is hidden by hand first, so the button's effect of showing it can be told
        // apart from its starting state.
        activity.loggerSidePanel.visibility = View.GONE
        find<View>(R.id.btnDisplayLogs).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.loggerSidePanel.visibility)
        // The same click also dismisses the dialog.
        assertFalse(dialogShown)
    }

    /** A density off the slider's 100..500 steps of 5 (tvdpi is 213) shows at its nearest step. */
    @Test
    @Config(qualifiers = "tvdpi")
    fun densityOffTheSliderStepsShowsAtTheNearestStep() {
        val slider = find<Slider>(R.id.dpiSlider)
        // Drawing makes the slider check its value against its range and step, so the value read
        // next is one the slider accepts.
        slider.draw(Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)))
        // 213 − 100 = 113, and 113 / 5 = 22.6, which rounds to 23 steps; 100 + 23 × 5 = 215.
        assertEquals(215f, slider.value)
    }

    @Test
    fun closeButtonClosesTheDialog() {
        find<View>(R.id.btnClose).performClick()
        idle()
        assertFalse(dialogShown)
    }

    @Test
    fun resetReleasesThePlayingMediaDeletesTheFilesAndRestartsTheApp() {
        // Writes a.png to the content folder and returns a ready channel that points at it, so
        // making it current fills the container with a playback fragment.
        val (png, channel) = oneImageChannel()
        MediaProcessor.setCurrentChannel(channel)
        idle()
        // Confirms that playback began, so the null check after the reset shows that something was
        // removed.
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.container))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) Unit   // the activities started so far

        find<View>(R.id.btnAppReset).performClick()

        // The reset completes in the background, so the looper is polled until an intent for the
        // app's own package is started, which marks the restart.
        idleUntil("restart") { app.nextStartedActivity?.`package` == activity.packageName }
        assertNull("the playing fragment is removed", activity.supportFragmentManager.findFragmentById(R.id.container))
        // a.png was the channel's only file, and the reset deletes it from the content folder.
        assertFalse(png.exists())
    }
}
