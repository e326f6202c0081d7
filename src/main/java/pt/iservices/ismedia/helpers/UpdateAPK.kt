/*
 * Installs app updates from a downloaded APK and checks whether that APK is ready to install.
 * updateAPK hands the file to the system installer through an intent. It uses a FileProvider
 * content URI on API 24 and up, and a plain file URI below that. isAPKFileAvailable treats the
 * update as ready when the file in the version folder, which getVersionFile resolves, matches the
 * expected length. installAPK instead reinstalls silently through a root shell and then relaunches
 * the app. Failures are logged to Timber and AppLoggerBridge and are never rethrown.
 */
package pt.iservices.ismedia.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import timber.log.Timber

object UpdateAPK {

    fun updateAPK(activity: Activity?, filePath: String?) {
        try {
            // A null path becomes empty, and trimIndent strips surrounding blank lines and common
            // indentation, so a whitespace-only path ends up empty and returns early.
            val path = (filePath.orEmpty()).trimIndent()

            if (activity == null || path.isEmpty()) {
                return
            }

            val newFile = File(path)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match the app's declared FileProvider; getUriForFile throws
                // for files outside its configured paths, which the catch below logs.
                val contentUri = FileProvider.getUriForFile(
                    activity,
                    "pt.iservices.ismedia.provider",
                    newFile,
                )

                val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                installIntent.data = contentUri
                // The installer runs in another process and can read the content URI only through
                // this grant.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                activity.startActivity(installIntent)
            } else {
                val fileUri: Uri = Uri.fromFile(newFile)
                val installIntent = Intent(Intent.ACTION_VIEW)

                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                // Clearing the flags starts the installer in the caller's task, unlike the API 24+
                // branch.
                installIntent.flags = 0

                activity.startActivity(installIntent)
            }
        } catch (exception: Exception) {
            // Falls back from the localized message to the raw message and then to a fixed text
            // that includes the path.
            val message = exception.localizedMessage ?: exception.message ?: "Fail to update the APK at path: `$filePath`!"
            Timber.e(exception)
            AppLoggerBridge.log(EventType.COMMAND_ERROR, message, exception)
        }
    }

    fun isAPKFileAvailable(apkPath: String?): Boolean {
        try {
            if (apkPath.isNullOrEmpty()) {
                return false
            }

            // updateAPK on the application instance holds the expected update metadata; without it
            // no file counts as available.
            val updateAPK = iSMedia.instance.updateAPK
            val versionFile = getVersionFile(apkPath)

            if (updateAPK == null || !versionFile.exists()) {
                return false
            }

            val length = updateAPK.lenght?.toLong()
            val fileSize = versionFile.length()

            // Returns true only when both sizes match exactly, e.g. an expected length of 5000
            // against a 4999-byte partial download gives false, and a null length also gives
            // false.
            return length?.let {
                fileSize == it
            } ?: false
        } catch (exception: Exception) {
            val message = exception.localizedMessage ?: exception.message ?: "Fail to check if APK file is available!"
            Timber.e(exception)
            AppLoggerBridge.log(EventType.FILE_ERROR, message, exception)
        }

        return false
    }

    fun getVersionFile(apkPath: String) : File {
        val versionFolder = AppFolders.getVersionFolder()
        // Only the name derived from apkPath is kept, so the file always lives in the version
        // folder whatever directory apkPath names.
        val fileName = MediaUtils.getInternalFileNameByPath(apkPath)
        return File(versionFolder, fileName)
    }

    // Reinstalls the app from the given APK through a root shell and restarts it.
    fun installAPK(filePath: String?) {
        val path = filePath.orEmpty()
        val newFile = File(path)

        // An empty path or a missing file returns silently, without logging.
        if (path.isEmpty()) {
            return
        }

        if (!newFile.exists()) {
            return
        }

        val message = "Trying to install APK at path: `${newFile.absolutePath}`"

        Timber.d(message)
        AppLoggerBridge.log(EventType.INFORMATION, message)

        try {
            var installCommand = ""

            // The steps are joined with ';', so the shell runs each one even if an earlier one
            // fails. Install uses -r to replace and -g to grant runtime permissions, and the sleep
            // gives the install time to finish before MainActivity starts.
            installCommand += "am force-stop pt.iservices.ismedia; "
            installCommand += "pm uninstall pt.iservices.ismedia; "
            installCommand += "pm install -r -g ." + newFile.absolutePath + ";"
            installCommand += " sleep +20;"
            installCommand += " am start -n pt.iservices.ismedia/.MainActivity;"

            // su -c runs the whole string in one root shell. exec only starts that process and
            // does not wait for it, so the catch sees only a failure to launch su.
            Runtime.getRuntime().exec(arrayOf("su", "-c", installCommand))
        } catch (exception: Exception) {
            val message = exception.localizedMessage ?: exception.message ?: "Fail to install the APK at path: `$filePath`!"
            Timber.e(exception)
            AppLoggerBridge.log(EventType.COMMAND_FAILED, message, exception)

            try {
                // This fallback runs only when starting the first command throws. It installs the
                // same APK and starts MainActivity by its full class name.
                var installCommand = ""
                installCommand += "am force-stop pt.iservices.ismedia; "
                installCommand += "pm uninstall pt.iservices.ismedia; "
                installCommand += "pm install -r -g ." + newFile.absolutePath + "; "
                installCommand += "am start -n pt.iservices.ismedia/pt.iservices.ismedia.MainActivity;"

                Runtime.getRuntime().exec(arrayOf("su", "-c", installCommand))
            } catch (exception: Exception) {
                val message = exception.localizedMessage ?: exception.message ?: "Fail to install the APK at path: `$filePath`!"
                Timber.e(exception)
                AppLoggerBridge.log(EventType.COMMAND_FAILED, message, exception)
            }
        }
    }
}
