package pt.iservices.ismedia.helpers.listeners

import pt.iservices.ismedia.ws.model.Version

/**
 * The new Version is passed each time the APK version is reported as changed.
 */
interface UpdateAPKVersionListener
{
    /**
     * Sinaliza que a versão do APK mudou
     */
    fun onUpdateAPKVersionChanged(apkVersion: Version)
}
