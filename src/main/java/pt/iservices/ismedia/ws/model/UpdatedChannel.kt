/*
 * Carries one channel's update record from the API, with its association and channel ids, name,
 * last connection and update time, all as nullable strings defaulting to empty.
 */
package pt.iservices.ismedia.ws.model

import android.annotation.SuppressLint

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
@SuppressLint("ParcelCreator")
class UpdatedChannel(
    @Expose
    @SerializedName("associationId")
    val associationId: String? = "",

    @Expose
    @SerializedName("idChannel")
    val idChannel: String? = "",

    @Expose
    @SerializedName("name")
    val name: String? = "",

    @Expose
    @SerializedName("lastConnection")
    val lastConnection: String? = "",

    @Expose
    @SerializedName("updatedAt")
    val updatedAt: String? = ""
)
