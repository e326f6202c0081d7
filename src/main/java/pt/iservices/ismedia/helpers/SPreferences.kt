/*
 * Stores this app's settings in SharedPreferences through extension functions. Readers on
 * SharedPreferences return a built-in default while a key is absent. Writers on
 * SharedPreferences.Editor put one value and commit at once. Machine info is kept as a single Gson
 * JSON string under its own key. Callers pass the preferences and an editor taken from them;
 * because each writer commits, any other edits pending on that same editor are written too.
 */
package pt.iservices.ismedia.helpers

import android.content.SharedPreferences
import com.google.gson.Gson
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.model.MachineInfo
import timber.log.Timber

object SPreferences {
    /**
     * These strings are the names saved on disk, so changing one makes values stored under the old
     * name unreachable.
     */
    internal const val SP_KEY_MACHINE_INFO = "machine_info"
    internal const val SP_KEY_MQTT_SERVER_HOST = "mqtt_server_host"
    internal const val SP_KEY_CAN_REQUEST_OVERLAY_PERMISSION = "can_request_overlay_permission"
    internal const val SP_KEY_ENABLE_FEEDBACK_DISPLAY = "enable_feedback"
    internal const val SP_KEY_ENABLE_POPUPS_DISPLAY = "enable_popups"
    internal const val SP_KEY_ENABLE_MACHINE_IDENTIFIER_DISPLAY = "enable_identifier_display"
    internal const val SP_KEY_ORIENTATION_CHANGED_AT = "device_orientation_changed_at"
    internal const val SP_KEY_ORIENTATION = "device_orientation"
    internal const val SP_KEY_SETUP_BOOT_ANIMATION = "setup_boot_animation"
    internal const val SP_KEY_ENABLE_LOGS_SIDE_PANEL_DISPLAY = "enable_logs_side_panel_display"
    internal const val SP_KEY_ENABLE_SOUND = "enable_sound"
    internal const val SP_KEY_ENABLE_PERIODIC_API_CALLS = "enable_periodic_api_calls"

    /**
     * Clearing removes every key in this preferences file, not only the ones listed above; commit
     * writes synchronously and its boolean result is ignored.
     */
    fun SharedPreferences.Editor.clearAllPrefs() {
        try {
            this.clear()
            this.commit()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Returns null when no JSON is stored (the empty default) or when Gson cannot parse it, so a
     * corrupt value behaves like an absent one and the failure is only logged.
     */
    fun SharedPreferences.getMachineInfo(): MachineInfo? {
        val jsonStr = this.getString(SP_KEY_MACHINE_INFO, "") ?: ""
        if (jsonStr.isEmpty()) {
            return null
        }

        try {
            return Gson().fromJson(jsonStr, MachineInfo::class.java)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }

        return null
    }

    /**
     * A null argument returns before writing, so any machine info already stored stays in place
     * rather than being cleared.
     */
    fun SharedPreferences.Editor.setMachineInfo(machineInfo: MachineInfo?) {
        if (machineInfo == null)
            return

        try {
            val jsonStr: String = Gson().toJson(machineInfo)
            if (jsonStr.isEmpty())
                return

            this.putString(SP_KEY_MACHINE_INFO, jsonStr)
            this.commit()
            return
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Each flag getter falls back to its default only while the key is absent: feedback, periodic
     * API calls, identifier display, logs side panel and sound default to true, and popups to
     * false.
     */
    fun SharedPreferences.isFeedbackEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_FEEDBACK_DISPLAY, true)
    }

    fun SharedPreferences.Editor.setFeedbackEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_FEEDBACK_DISPLAY, enable)
        this.commit()
    }

    fun SharedPreferences.isAPIPeriodicCallsEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_PERIODIC_API_CALLS, true)
    }

    fun SharedPreferences.Editor.setAPIPeriodicCallsEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_PERIODIC_API_CALLS, enable)
        this.commit()
    }

    fun SharedPreferences.isPopupsEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_POPUPS_DISPLAY, false)
    }

    fun SharedPreferences.Editor.setPopupsEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_POPUPS_DISPLAY, enable)
        this.commit()
    }

    fun SharedPreferences.isIdentifierDisplayEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_MACHINE_IDENTIFIER_DISPLAY, true)
    }

    fun SharedPreferences.Editor.setIdentifierDisplayEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_MACHINE_IDENTIFIER_DISPLAY, enable)
        this.commit()
    }

    /**
     * -1 is returned while no orientation has been saved, so callers must treat it as unset.
     */
    fun SharedPreferences.getOrientation(): Int {
        return this.getInt(SP_KEY_ORIENTATION, -1)
    }

    fun SharedPreferences.Editor.setOrientation(orientation: Int) {
        this.putInt(SP_KEY_ORIENTATION, orientation)
        this.commit()
    }

    fun SharedPreferences.Editor.setOrientationChangedAt(orientationChangedAt: Long) {
        this.putLong(SP_KEY_ORIENTATION_CHANGED_AT, orientationChangedAt)
        this.commit()
    }

    /**
     * 0 is returned while no change time has been saved.
     */
    fun SharedPreferences.getOrientationChangedAt(): Long {
            return this.getLong(SP_KEY_ORIENTATION_CHANGED_AT, 0)
        }

    /**
     * Needs both the stored flag (true by default) and a rooted device; when the flag is false, &&
     * short-circuits and isRooted is not called, and setting the flag true changes nothing on an
     * unrooted device.
     */
    fun SharedPreferences.isBootAnimationNeeded(): Boolean {
        return this.getBoolean(SP_KEY_SETUP_BOOT_ANIMATION, true) && iSMedia.getInstance().isRooted()
    }

    fun SharedPreferences.Editor.setBootAnimation(isEnable: Boolean) {
        this.putBoolean(SP_KEY_SETUP_BOOT_ANIMATION, isEnable)
        this.commit()
    }

    fun SharedPreferences.Editor.setLogsSidePanelEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_LOGS_SIDE_PANEL_DISPLAY, enable)
        this.commit()
    }

    fun SharedPreferences.isLogsSidePanelEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_LOGS_SIDE_PANEL_DISPLAY, true)
    }

    fun SharedPreferences.Editor.setSoundEnable(enable: Boolean) {
        this.putBoolean(SP_KEY_ENABLE_SOUND, enable)
        this.commit()
    }

    fun SharedPreferences.isSoundEnable(): Boolean {
        return this.getBoolean(SP_KEY_ENABLE_SOUND, true)
    }

    /**
     * Reading this key when it was stored with a non-Boolean type throws ClassCastException; that
     * and any other failure are logged and answered with false, while an absent key gives true.
     */
    val SharedPreferences.canRequestOverlayPermission: Boolean
        get() {
            try {
                return this.getBoolean(SP_KEY_CAN_REQUEST_OVERLAY_PERMISSION, true)
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            }

            return false
        }

    fun SharedPreferences.Editor.setRequestOverlayPermission(value: Boolean) {
        try {
            this.putBoolean(SP_KEY_CAN_REQUEST_OVERLAY_PERMISSION, value)
            this.commit()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * An empty string means no host: it is returned when the key is absent and when reading
     * throws.
     */
    fun SharedPreferences.getMQTTServerHost(): String {
        try {
            return this.getString(SP_KEY_MQTT_SERVER_HOST, "") ?: ""
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }

        return ""
    }

    fun SharedPreferences.Editor.setMQTTServerHost(host: String) {
        try {
            this.putString(SP_KEY_MQTT_SERVER_HOST, host)
            this.commit()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * After removal, getMQTTServerHost returns the empty string again.
     */
    fun SharedPreferences.Editor.rmMQTTServerHost() {
        try {
            this.remove(SP_KEY_MQTT_SERVER_HOST)
            this.commit()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

}
