/*
 * Holds one priority entry decoded by Gson, keeping the priority value and its show hours, days
 * and weekdays as nullable strings that default to empty.
 */
package pt.iservices.ismedia.ws.model

import android.annotation.SuppressLint

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
@SuppressLint("ParcelCreator")
class MediaPriority(
    @SerializedName("id")
    val id: String? = "",

    @SerializedName("type")
    val type: String? = "",

    @SerializedName("show_hours")
    val showHours: String? = "",

    @SerializedName("show_days")
    val showDays: String? = "",

    @SerializedName("show_weekdays")
    val showWeekDays: String? = "",

    @SerializedName("priority")
    val priority: String? = ""
)
