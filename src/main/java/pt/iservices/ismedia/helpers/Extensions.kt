/*
 * Most of these extensions wrap Android calls in a try block and log failures through Timber, so
 * callers get no exception. The Window helpers set screen-on and lock-screen flags, lay content
 * out under the system bars and cutout, and hide the bars. The snackbar and toast helpers show
 * nothing unless ismedia_sharedPreferences is non-null and isPopupsEnable() is true. The Context
 * helpers check permissions, build the provider authority, detect a TV device and start intents
 * for the app itself or for system settings.
 */
package pt.iservices.ismedia.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.androidadvance.topsnackbar.TSnackbar
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.drakeet.support.toast.ToastCompat
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.helpers.SPreferences.isPopupsEnable
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import timber.log.Timber

/**
 * Turns the screen on, shows the window over the lock screen, dismisses the keyguard and keeps the
 * screen on while the window is visible.
 */
fun Window.turnScreenOn() {
    try {
        addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

fun Window.setBehindSystemNotchAre() {
    // Cutout modes exist only from API 28; on older versions this method changes nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

fun Window.setupFullScreenActivity() {
    try {
        // The content is first laid out under the system bars, then the bars are hidden, then the
        // cutout mode is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // Runs after the layout flags are set; on older versions hideSystemBars ORs its flags into
        // systemUiVisibility, so the layout flags set above are kept.
        hideSystemBars()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

fun Window.hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = insetsController
        // When the window has no insets controller, the bars are left as they are.
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars())
            // A swipe from the edge shows the bars for a short time, and then they hide again.
            controller.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}

/**
 * Anchors the top snackbar to the activity's content view; the View overload checks the popup
 * preference a second time.
 */
fun Activity.tsnack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    ismedia_sharedPreferences?.also {
        // also is inline, so this return leaves tsnack itself and not just the lambda.
        if (!it.isPopupsEnable()) return
        try {
            val view: View = this.findViewById(android.R.id.content)
            view.tsnack(message, duration)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }
}

fun View.tsnack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    ismedia_sharedPreferences?.also {
        if (!it.isPopupsEnable()) return
        try {
            TSnackbar.make(this, message, duration).show()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }
}

/**
 * View.snack is private, so code outside this file shows a bottom snackbar only through this
 * Activity overload.
 */
fun Activity.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    ismedia_sharedPreferences?.also {
        if (!it.isPopupsEnable()) return
        try {
            val view: View = this.findViewById(android.R.id.content)
            view.snack(message, duration)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }
}

private fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    ismedia_sharedPreferences?.also {
        if (!it.isPopupsEnable()) return
        try {
            // Passes rootView rather than the receiver, so the snackbar is attached from the top
            // of the hierarchy.
            Snackbar.make(rootView, message, duration).show()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }
}

/**
 * An empty pattern, or a pattern that SimpleDateFormat rejects, falls back to Date.toString(); for
 * example, "HH:mm" gives hours and minutes such as "09:05".
 */
@SuppressLint("SimpleDateFormat")
fun Date.formatDate(pattern: String = "yyyy-MM-dd HH:mm:ss", locale: Locale = Locale.getDefault()):String {
    if (pattern.isEmpty())
        return toString()
    try {
        return SimpleDateFormat(pattern, locale).format(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return toString()
}

/**
 * A null message becomes empty, and an empty message shows nothing.
 */
fun Context.toast(message: String?, duration: Int = Toast.LENGTH_LONG){
    try {
        var newMessage = message?:""
        ismedia_sharedPreferences?.also {
            if (!it.isPopupsEnable() || newMessage.isEmpty()) return
            ToastCompat.makeText(this, newMessage, duration)
                .setBadTokenListener {
                    // In this inner lambda, `it` is the toast passed to the bad-token listener,
                    // not the preferences, so a toast whose window token is invalid is cancelled.
                    it.cancel()
                }
                .show()
        }
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
    }
}

/**
 * Returns false at the first permission that is not granted; an empty array returns true.
 */
fun Context.checkPermissions(permissions: Array<String>): Boolean {
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

/**
 * For a package named a.b, the authority is "a.b.provider".
 */
val Context.authority: String
    get() = "${packageName}.provider"

/**
 * Returns false when the UiModeManager is unavailable or the lookup throws.
 */
fun Context.isAndroidTV(): Boolean {
    return try {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
        // Utiliza a API oficial para detetar o tipo de dispositivo
        uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
        false
    }
}

/**
 * Tries the package's launcher intent first and falls back to MainActivity; NEW_TASK is added
 * because the receiver may not be an Activity.
 */
fun Context.launchApp(){
    try {
        Timber.d("Launching $packageName by launcher intent")
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if(intent != null){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            return
        }
        val sIntent = Intent(this, MainActivity::class.java)
        sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(sIntent)
    } catch (e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

/**
 * CLEAR_TOP and CLEAR_TASK start the launcher activity in a fresh task, after the iSMedia instance
 * has been released; if there is no launcher intent, nothing is released or started.
 */
fun Context.restartApp(){
    try {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if(intent != null){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            iSMedia.getInstance().release()
            Timber.i("Restarting $packageName by launcher intent")
            startActivity(intent)
        }
    } catch (e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

fun Context.openWifiSettings(){
    try{
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

fun Context.openMainSettings(){
    try{
        // Each attempt has its own try, so a missing TV settings app does not stop the general
        // settings launch; once the TV settings open, the general settings are not launched.
        startActivity(packageManager.getLaunchIntentForPackage("com.android.tv.settings"))
        return
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }

    try{
        val intent = Intent(Settings.ACTION_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}

/**
 * Opens the system details page for this package through a "package:" URI built from packageName.
 */
fun Context.openAppSettings(){
    try{
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    } catch(e: Exception){
        Timber.e(e, e.localizedMessage)
    }
}
