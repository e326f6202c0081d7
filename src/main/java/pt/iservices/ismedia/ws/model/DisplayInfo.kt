/*
 * Holds a channel's schedule, read from the displayInfos JSON object. Every field is a nullable
 * String defaulting to empty, covering order, hours, dates and one value per weekday, so callers
 * must parse them. For example, Channel.playlistOrder turns channelOrder into an Int with
 * toIntOrNull, giving null for empty or non-numeric text.
 */
package pt.iservices.ismedia.ws.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DisplayInfo (
	@Expose
	@SerializedName("channelOrder")
	val channelOrder: String? = "",

	@Expose
	@SerializedName("initialHour")
	val initialHour: String? = "",

	@Expose
	@SerializedName("endHour")
	val endHour: String? = "",

	@Expose
	@SerializedName("startDate")
	val startDate: String? = "",

	@Expose
	@SerializedName("endDate")
	val endDate: String? = "",

        @Expose
        @SerializedName("monday")
        val monday: String? = "",

        @Expose
        @SerializedName("tuesday")
        val tuesday: String? = "",

        @Expose
        @SerializedName("wednesday")
        val wednesday: String? = "",

        @Expose
        @SerializedName("thursday")
        val thursday: String? = "",

        @Expose
        @SerializedName("friday")
        val friday: String? = "",

        @Expose
        @SerializedName("saturday")
        val saturday: String? = "",

        @Expose
        @SerializedName("sunday")
        val sunday: String? = ""
)
