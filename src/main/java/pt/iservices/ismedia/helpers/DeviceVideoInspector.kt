/*
 * Picks H.264 (AVC) video size and bitrate limits for the device. getCapabilities splits on API
 * level: from Lollipop it asks the regular codec list for a decoder of a 3840x2160 AVC format and
 * returns the 4K or the 1080p tier, while below Lollipop it returns a fixed 720p tier.
 * getMaxSupportedResolution instead maps the profile levels of the first AVC decoder to a frame
 * size.
 */
package pt.iservices.ismedia.helpers

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

object DeviceVideoInspector {
    private const val VIDEO_AVC = "video/avc"
    fun getCapabilities(context: Context): VideoConstraints {
        // The MediaCodecList constructor and findDecoderForFormat on the modern path need API 21,
        // so older devices take the fixed path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { queryModernCapabilities() } else { queryLegacyCapabilities() } }
    private fun queryModernCapabilities(): VideoConstraints {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val formatProbe = MediaFormat.createVideoFormat(VIDEO_AVC, 3840, 2160)
        // Null when no decoder accepts 2160p AVC; any such decoder selects the 3840x2160, 50 Mbps
        // tier.
        val foundDecoder = codecList.findDecoderForFormat(formatProbe)
        return if (foundDecoder != null) { VideoConstraints(3840, 2160, 50_000_000) } else { VideoConstraints(1920, 1080, 20_000_000) } }
    private fun queryLegacyCapabilities(): VideoConstraints { return VideoConstraints(1280, 720, 10_000_000) }
    fun getMaxSupportedResolution(): Pair<Int, Int> { val codecCount = MediaCodecList.getCodecCount()
        for (i in 0 until codecCount) { val info = MediaCodecList.getCodecInfoAt(i)
            if (info.isEncoder) continue
            for (type in info.supportedTypes) { if (!type.equals(VIDEO_AVC, ignoreCase = true)) continue
                val caps = info.getCapabilitiesForType(VIDEO_AVC)
                val profilesInfo = caps.profileLevels
                // Returns on the first decoder that lists AVC, so later decoders are never
                // inspected.
                return translateLevelToRes(profilesInfo) } }
        return Pair(1280, 720) }
    private fun translateLevelToRes(levels: Array<MediaCodecInfo.CodecProfileLevel>): Pair<Int, Int> { var width = 720
        var height = 480
        // The result comes from the last entry that reaches either threshold; for example,
        // [AVCLevel4] gives 1920x1080 and an empty array gives 720x480.
        for (p in levels) { if (p.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel31) { width = 1280
                height = 720 }
            if (p.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel4) { width = 1920
                height = 1080 } }
        return Pair(width, height) }
}
