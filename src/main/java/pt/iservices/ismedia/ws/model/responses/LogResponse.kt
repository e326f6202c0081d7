/*
 * Gson model of a log reply holding only a status string and a numeric server time, which default
 * to empty and zero.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LogResponse(
    @Expose
    @SerializedName("status")
    val status: String? = "",



    @Expose
    @SerializedName("serverTime")
    val serverTime: Long? = 0)
