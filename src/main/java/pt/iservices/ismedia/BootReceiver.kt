package pt.iservices.ismedia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.DataOutputStream
import pt.iservices.ismedia.helpers.launchApp
import timber.log.Timber

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("Receive broadcast action: `${intent?.action}` for context: `$context`")
        // Handles both boot actions. On direct-boot devices the locked variant arrives before the
        // user unlocks, so the launch can start earlier.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            try {
                // A null context falls back to the fixed package name, so the shell command below
                // still has a component to start.
                val packagename = context?.packageName ?: "pt.iservices.ismedia"

                if (iSMedia.getInstance().isRooted()) {
                    try {
                        val process = Runtime.getRuntime().exec("su")
                        // On rooted devices MainActivity is started through a root shell with "am
                        // start". Closing its input ends the shell, whose exit status is 0 only
                        // when the start ran; then the return skips launchApp so the app is not
                        // launched twice. If su is refused or fails, execution falls through to
                        // launchApp.
                        DataOutputStream(process.outputStream).use { os ->
                            os.writeBytes("am start -n $packagename/$packagename.MainActivity\n")
                            os.flush()
                        }
                        val started = process.waitFor() == 0
                        process.destroy()
                        if (started) return
                    } catch (e: Exception) {
                        Timber.e(e, e.localizedMessage)
                    }
                }

                context?.let {
                    it.launchApp()
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            }
        }
    }
}
