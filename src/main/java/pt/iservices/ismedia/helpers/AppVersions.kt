/*
 * Reads the installed app's version name, sets a file path on a Version object, and deletes the
 * entries of the folder returned by AppFolders.getVersionFolder. The three helpers share no state
 * and can be called in any order.
 */
package pt.iservices.ismedia.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.ws.model.Version

object AppVersions {

    /**
     * Gives null when the package manager cannot find this app's own package; the exception is
     * printed and not rethrown.
     */
    fun getAppVersionCodeName(context: Context): String? {
        return try {
            val versionInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Changes and returns the same Version instance; for example "a" and "b.apk" give "a/b.apk",
     * and if either part is empty the object is left unchanged.
     */
    fun mountVersionObject(version: Version, fPath: String, fName: String) : Version {
        if (fPath.isNotEmpty() && fName.isNotEmpty()) {
            version.filePath = "${fPath}/${fName}"
        }

        return version
    }

    fun removeAllVersions() {
        val folder = AppFolders.getVersionFolder()
        if (folder.exists() && folder.isDirectory) {
            val files = folder.listFiles()
            files!!.let { list ->
                if (list.isNotEmpty()) {
                    list.forEach { file ->
                        val removed = file.delete()
                        Log.i("removeAllVersions","Removed: ${file.name} | ${removed}")
                    }
                }
                val isEmpty = list.isEmpty()
                Log.i("removeAllVersions","Empty: ${folder.name} = ${isEmpty}")
            }
        }
    }
}
