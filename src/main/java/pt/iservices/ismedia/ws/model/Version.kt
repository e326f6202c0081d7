package pt.iservices.ismedia.ws.model

import android.annotation.SuppressLint

import androidx.annotation.Keep

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Used to get version info from API
 */
@Keep
@SuppressLint("ParcelCreator")
class Version(
    @Expose
    @SerializedName("id")
    val id: String? = "",

    @Expose
    @SerializedName("app_code")
    val appCode: String? = "",

    @Expose
    @SerializedName("app_version")
    val appVersion: String? = "",

    @Expose
    @SerializedName("active")
    val active: String? = "",

    @Expose
    @SerializedName("apk_path")
    val apkPath: String? = "",

    @Expose
    @SerializedName("lenght")
    val lenght: String? = "",

    @Expose
    @SerializedName("hash")
    val hash: String? = "",

    @Expose
    @SerializedName("upload_at")
    val uploadAt: String? = "",

    /* **************************************************************** */
    /* NON API Property for processing the file absolute path locally.  */
    /* **************************************************************** */
    var filePath: String? = ""
)
