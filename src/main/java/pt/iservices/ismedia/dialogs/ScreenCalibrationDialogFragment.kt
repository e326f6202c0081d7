/*
 * Full-screen dialog for picking one of four screen rotations (0, 90, 180 or 270 degrees) and
 * saving it with a timestamp in whole seconds. onViewCreated builds four arrow buttons in code and
 * wires each one to updateOrientation. It then calls updateOrientation once with the rotation held
 * by the iSMedia instance, so the saved values are rewritten and the buttons laid out.
 * updateOrientation writes the preferences, runs updateUI, which repositions the buttons through
 * updateVRules and recolours them, and sets the RotateLayout angle. When the dialog closes, the
 * host MainActivity is given the iSMedia rotation.
 */
package pt.iservices.ismedia.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import kotlin.math.roundToInt
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.SPreferences.getOrientationChangedAt
import pt.iservices.ismedia.helpers.SPreferences.setOrientation
import pt.iservices.ismedia.helpers.SPreferences.setOrientationChangedAt
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.views.RotateLayout
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ismedia_sharedPreferencesEditor
import timber.log.Timber

class ScreenCalibrationDialogFragment : DialogFragment() {

    /**
     * Its angle is set to the rotation argument of the latest updateOrientation call.
     */
    private lateinit var rotateView: RotateLayout

    private lateinit var btnClose: ImageView
    /**
     * Created in code rather than inflated. The mapping is portrait 90, landscape 0, portrait
     * reverse 270 and landscape reverse 180.
     */
    private lateinit var btnPortrait: ImageView
    private lateinit var btnLandscape: ImageView
    private lateinit var btnPortraitReverse: ImageView
    private lateinit var btnLandscapeReverse: ImageView

    private lateinit var tvLabel: LinearLayout
    private lateinit var contentRL: RelativeLayout

    companion object {
        /**
         * The getter returns the same fixed literal on every read; it is not derived from the
         * class.
         */
        val tag: String
            get() {
                return "ScreenCalibrationDialogFragment"
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drops the dialog frame. onResume then also stretches the window to MATCH_PARENT.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_screen_calibration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If any step throws, the error is logged instead of propagated, and the dialog stays open
        // with whatever was built before the failure.
        try {
            rotateView = view.findViewById(R.id.rotateView)

            btnClose = view.findViewById(R.id.btnClose)
            tvLabel = view.findViewById(R.id.tvLabel)
            contentRL = view.findViewById(R.id.contentRL)

            // The buttons are added with plain 50dp params and no placement rules. updateVRules
            // replaces these params with positioned ones.
            btnLandscape = ImageView(context)
            btnLandscape.setBackgroundResource(R.drawable.ic_orange_outline_states)
            btnLandscape.setImageResource(R.drawable.ic_arrow)
            contentRL.addView(btnLandscape, getBtnParams())

            btnPortrait = ImageView(context)
            btnPortrait.setBackgroundResource(R.drawable.ic_orange_outline_states)
            btnPortrait.setImageResource(R.drawable.ic_arrow)
            contentRL.addView(btnPortrait, getBtnParams())

            btnPortraitReverse = ImageView(context)
            btnPortraitReverse.setBackgroundResource(R.drawable.ic_orange_outline_states)
            btnPortraitReverse.setImageResource(R.drawable.ic_arrow)
            contentRL.addView(btnPortraitReverse, getBtnParams())

            btnLandscapeReverse = ImageView(context)
            btnLandscapeReverse.setBackgroundResource(R.drawable.ic_orange_outline_states)
            btnLandscapeReverse.setImageResource(R.drawable.ic_arrow)
            contentRL.addView(btnLandscapeReverse, getBtnParams())

            btnClose.setOnClickListener {
                dismiss()
            }

            btnPortrait.setOnClickListener {
                // Milliseconds are cut down to whole seconds by integer division, for example
                // 12_345_678 ms becomes 12_345.
                val orientationChangedAt = Calendar.getInstance().timeInMillis / 1000
                updateOrientation(90, orientationChangedAt)
                // Dismissing after the write makes onDismiss push the rotation to the activity.
                dismiss()
            }

            btnLandscape.setOnClickListener {
                val orientationChangedAt = Calendar.getInstance().timeInMillis / 1000
                updateOrientation(0, orientationChangedAt)
                dismiss()
            }

            btnPortraitReverse.setOnClickListener {
                val orientationChangedAt = Calendar.getInstance().timeInMillis / 1000
                updateOrientation(270, orientationChangedAt)
                dismiss()
            }

            btnLandscapeReverse.setOnClickListener {
                val orientationChangedAt = Calendar.getInstance().timeInMillis / 1000
                updateOrientation(180, orientationChangedAt)
                dismiss()
            }

            // The first call writes the current rotation and stored timestamp back to the
            // preferences. It falls back to 0 when preferences are null. It also performs the
            // first button layout and colouring.
            updateOrientation(iSMedia.getInstance().rotation, ismedia_sharedPreferences?.getOrientationChangedAt() ?: 0L)

        } catch (e: Exception) {
            // Picks the localized message first, then the raw message, then a fixed text when both
            // are null.
            val errorMessage = e.localizedMessage ?: e.message ?: "Fail to create or process `ScreenCalibrationDialogFragment` view!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.DIALOG_ERROR, errorMessage, e)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        Timber.d("onDismiss: `$this`")
        super.onDismiss(dialog)

        // apply rotation to main activity
        (activity as? MainActivity)?.onOrientationChanged(iSMedia.getInstance().rotation)
    }

    override fun onStart() {
        Timber.d("onStart: `$this`")
        super.onStart()
    }

    override fun onResume() {
        Timber.d("onResume: `$this`")
        super.onResume()

        // The attributes are assigned back to the window so the MATCH_PARENT size takes effect.
        // This needs a live dialog window, so it runs in onResume.
        dialog?.window?.attributes?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT

            dialog?.window?.attributes = this
        }
    }

    override fun onStop() {
        Timber.d("onStop: `$this`")
        super.onStop()
    }

    /**
     * Call only after onViewCreated, since it touches the lateinit views. If the preferences
     * editor is null, both writes are skipped without error.
     */
    fun updateOrientation(rotation: Int, orientationChangedAt: Long) {
        ismedia_sharedPreferencesEditor?.setOrientation(rotation)
        ismedia_sharedPreferencesEditor?.setOrientationChangedAt(orientationChangedAt)

        updateUI()

        // The buttons follow the iSMedia rotation read in updateUI, while this angle follows the
        // argument.
        rotateView.angle = rotation
    }

    private fun updateUI() {
        updateVRules()

        val context = btnLandscape.context
        val rotation = iSMedia.getInstance().rotation

        // Exactly one button turns orange when the rotation is 0, 90, 180 or 270. Any other value
        // leaves all four white.
        val btnPColor = if (rotation == 90) R.color.colorOrange else R.color.colorWhite
        val btnLColor = if (rotation == 0) R.color.colorOrange else R.color.colorWhite
        val btnPRColor = if (rotation == 270) R.color.colorOrange else R.color.colorWhite
        val btnLRColor = if (rotation == 180) R.color.colorOrange else R.color.colorWhite

        btnPortrait.setColorFilter(ContextCompat.getColor(context, btnPColor), android.graphics.PorterDuff.Mode.SRC_IN)
        btnLandscape.setColorFilter(ContextCompat.getColor(context, btnLColor), android.graphics.PorterDuff.Mode.SRC_IN)
        btnPortraitReverse.setColorFilter(ContextCompat.getColor(context, btnPRColor), android.graphics.PorterDuff.Mode.SRC_IN)
        btnLandscapeReverse.setColorFilter(ContextCompat.getColor(context, btnLRColor), android.graphics.PorterDuff.Mode.SRC_IN)
    }

    private fun updateVRules() {
        // Each rotation moves every button one slot around the edges: start, top, end, bottom.
        // Each arrow's angle equals its base angle plus the rotation, mod 360. The base angles are
        // portrait 270, landscape 0, portrait reverse 90 and landscape reverse 180. For example,
        // landscape at rotation 90 gets 0 + 90 = 90.
        val btnP = mutableListOf<Int>()
        val btnL = mutableListOf<Int>()
        val btnPR = mutableListOf<Int>()
        val btnLR = mutableListOf<Int>()
        // Only the four handled rotations fill btnRots. The indexing below needs all four entries.
        var btnRots = arrayOf<Float>()

        val rotation = iSMedia.getInstance().rotation
        Timber.d("Update VRules\nRotation: `$rotation`")

        if (rotation == 0) {
            btnP.addAll(listOf(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL))
            btnL.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP))
            btnPR.addAll(listOf(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL))
            btnLR.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM))
            btnRots = arrayOf(270f, 0f, 90f, 180f)
        }
        else if (rotation == 90) {
            btnP.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP))
            btnL.addAll(listOf(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL))
            btnPR.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM))
            btnLR.addAll(listOf(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL))
            btnRots = arrayOf(0f, 90f, 180f, 270f)
        }
        else if (rotation == 180) {
            btnP.addAll(listOf(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL))
            btnL.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM))
            btnPR.addAll(listOf(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL))
            btnLR.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP))
            btnRots = arrayOf(90f, 180f, 270f, 0f)
        }
        else if (rotation == 270) {
            btnP.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM))
            btnL.addAll(listOf(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.CENTER_VERTICAL))
            btnPR.addAll(listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP))
            btnLR.addAll(listOf(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL))
            btnRots = arrayOf(180f, 270f, 0f, 90f)
        }
        // Each button gets a new params object from getBtnParams because addRule changes the
        // object it is called on. Sharing one would merge every button's rules. Each nested
        // btnParams refers to its own innermost object.
        getBtnParams().let { btnParams ->
            btnP.forEach { btnParams.addRule(it) }
            btnPortrait.layoutParams = btnParams
            btnPortrait.rotation = btnRots[0]

            getBtnParams().let { btnParams ->
                btnL.forEach { btnParams.addRule(it) }
                btnLandscape.layoutParams = btnParams
                btnLandscape.rotation = btnRots[1]

                getBtnParams().let { btnParams ->
                    btnPR.forEach { btnParams.addRule(it) }
                    btnPortraitReverse.layoutParams = btnParams
                    btnPortraitReverse.rotation = btnRots[2]

                    getBtnParams().let { btnParams ->
                        btnLR.forEach { btnParams.addRule(it) }
                        btnLandscapeReverse.layoutParams = btnParams
                        btnLandscapeReverse.rotation = btnRots[3]

                    }
                }
            }
        }
    }

    /**
     * Converts 50dp to pixels with the current display density, for example 100 px at density 2.0.
     * The fragment must be attached so context resolves.
     */
    private fun getBtnParams(): RelativeLayout.LayoutParams {
        val displayMetrics = context?.resources?.displayMetrics // Fetch Device Metrics
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, displayMetrics).roundToInt()

        return RelativeLayout.LayoutParams(size, size)
    }
}
