/*
 * Gson model of a general reply with a storage URL, status fields, a display link and a nullable
 * channel list. Every property has a default, so Kotlin also generates a no-argument constructor.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import pt.iservices.ismedia.ws.model.Channel

class ApiResponse(
    @Expose
    @SerializedName("storageURL")
    val storageURL: String? = "",

    @Expose
    @SerializedName("status")
    val status: String? = "",

    @Expose
    @SerializedName("statusMessage")
    val statusMessage: String?="",

    @Expose
    @SerializedName("serverTime")
    val serverTime: Long? = 0,

    @Expose
    @SerializedName("machineDisplayLink")
    val machineDisplayLink: String? = "",

    @Expose
    @SerializedName("channels")
    val channels: List<Channel>? = null
)
