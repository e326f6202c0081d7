package pt.iservices.ismedia

import android.content.SharedPreferences
import timber.log.Timber

/**
 * Null whenever the instance or its preferences cannot be obtained, and the failure is only
 * logged. Callers must handle null.
 */
inline val ismedia_sharedPreferences: SharedPreferences?
    get() = try {
        iSMedia.getInstance().iSMediaSP()
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
        null
    }

/**
 * Null if the preferences are null or edit() throws.
 */
inline val ismedia_sharedPreferencesEditor: SharedPreferences.Editor?
    get() = try {
        ismedia_sharedPreferences?.edit()
    } catch (e: Exception) {
        Timber.e(e, e.localizedMessage)
        null
    }
