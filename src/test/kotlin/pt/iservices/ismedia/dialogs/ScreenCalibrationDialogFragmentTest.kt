/*
 * Opens screen calibration through the device dialog of a fresh MainActivity and checks one whole
 * rotation. The arrow for the current angle is marked, and clicking another arrow saves the new
 * orientation and its change time. It also updates the application's rotation and turns the
 * RotateLayout that holds the main screen. Every step that posts fragment or view work is followed
 * by idle, so its effect is visible to the next lookup.
 */
package pt.iservices.ismedia.dialogs

import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.SPreferences.getOrientation
import pt.iservices.ismedia.helpers.SPreferences.getOrientationChangedAt
import pt.iservices.ismedia.helpers.SPreferences.setOrientation
import pt.iservices.ismedia.helpers.views.RotateLayout
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor

/** Screen calibration, opened from the device dialog, turns the main screen. */
@RunWith(RobolectricTestRunner::class)
class ScreenCalibrationDialogFragmentTest {

    /**
     * Runs the tasks that are due now on the paused main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun chosenOrientationIsSavedAndTurnsTheMainScreen() {
        // Releases any channel that an earlier test in the same JVM left in the shared
        // MediaProcessor.
        MediaProcessor.release()
        // Saved before the activity is built, so the app starts at 0 degrees and the first arrow
        // is the marked one.
        ismedia_sharedPreferencesEditor!!.setOrientation(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.headerView.deviceInfo.performClick()
        idle()
        val deviceDialog = activity.supportFragmentManager.findFragmentByTag(DeviceDialogFragment.TAG) as DeviceDialogFragment
        deviceDialog.requireView().findViewById<View>(R.id.btnScreenRotate)!!.performClick()
        idle()
        val calibration = activity.supportFragmentManager
            .findFragmentByTag(ScreenCalibrationDialogFragment.tag) as ScreenCalibrationDialogFragment
        assertTrue(calibration.isVisible)

        // Four arrows, added after the label: landscape, portrait, portrait reverse, landscape reverse
        val content = calibration.requireView().findViewById<RelativeLayout>(R.id.contentRL)!!
        // Only ImageView children are counted, which leaves out the label that shares the layout.
        val arrows = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(4, arrows.size)
        val orange = ContextCompat.getColor(activity, R.color.colorOrange)
        val white = ContextCompat.getColor(activity, R.color.colorWhite)
        // the current rotation (0, landscape) is the marked one
        assertEquals(listOf(orange, white, white, white), arrows.map { (it.colorFilter as PorterDuffColorFilter).color })

        arrows[1].performClick() // portrait: 90
        idle()

        // Choosing an arrow dismisses the calibration dialog, so the fragment is no longer
        // attached.
        assertTrue(!calibration.isAdded)
        val prefs = ismedia_sharedPreferences!!
        assertEquals(90, prefs.getOrientation())
        // Only checks that a change time was stored, since its value is the clock at the moment of
        // the click.
        assertTrue(prefs.getOrientationChangedAt() > 0)
        assertEquals(90, iSMedia.getInstance().rotation)
        // The main screen is turned: its content is laid out on its side
        val rotateView = activity.findViewById<RotateLayout>(R.id.rotateView)!!
        assertEquals(90, rotateView.angle)
        // Measured and laid out by hand at exactly 1280 by 720, so the child's resulting size can
        // be read back.
        rotateView.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        rotateView.layout(0, 0, 1280, 720)
        val main = rotateView.getChildAt(0)
        // At 90 degrees the RotateLayout swaps the sides it gives its child: 1280 × 720 outside
        // becomes 720 wide and 1280 high inside, and the child itself carries the 90-degree
        // rotation.
        assertEquals(720, main.measuredWidth)
        assertEquals(1280, main.measuredHeight)
        assertEquals(90f, main.rotation)
    }
}
