/*
 * Works out a media file's MIME type from its extension and looks for a device codec that handles
 * that type. selectCodec also probes the container format and video codec with JCodec, but only to
 * log them. The MediaCodec search depends only on the MIME type.
 */
package pt.iservices.ismedia.helpers

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.webkit.MimeTypeMap
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.common.Codec
import org.jcodec.common.DemuxerTrack
import org.jcodec.common.Format
import org.jcodec.common.JCodecUtil
import timber.log.Timber

class VideoCapabilities {

    companion object {

        /**
         * The extension comes from the URL text alone, and null is returned when it is missing or
         * has no known MIME type.
         */
        fun getMimeType(url: String?): String? {
            try {
                val extension = MimeTypeMap.getFileExtensionFromUrl(url)

                if (extension != null) {
                    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return null
        }

        fun selectCodec(path: String) : MediaCodecInfo? {
            val mimeType = getMimeType(path)

            val file = File(path)

            val format = getVideoFormat(file)
            val codec = if (format != null) getVideoCodec(format, file) else null

            Timber.d("Format: `$format` | Codec: `$codec`")

            // Walks every codec the device lists, skips entries that are not encoders, and returns
            // the first one whose supported types exactly equal the MIME string, e.g. "video/mp4".
            for (i in 0 until MediaCodecList.getCodecCount()) {
                val codecInfo = MediaCodecList.getCodecInfoAt(i)

                if (!codecInfo.isEncoder) {
                    continue
                }

                for (type in codecInfo.supportedTypes) {
                    if (type == mimeType) {
                        return codecInfo
                    }
                }
            }

            return null
        }

        private fun getVideoCodec(file: File): Codec? {
            return if (file.exists()) {
                // Reads the whole file into memory before detection, so large files cost their
                // full size in heap.
                JCodecUtil.detectDecoder(ByteBuffer.wrap(file.readBytes()))
            } else {
                null
            }
        }

        private fun getVideoFormat(file: File): Format? {
            return if (file.exists()) {
                JCodecUtil.detectFormat(file)
            } else {
                null
            }
        }

        private fun getVideoCodec(format: Format, input: File): Codec? {
            val demuxer = JCodecUtil.createDemuxer(format, input)

            // use closes the demuxer even when detection throws.
            return demuxer.use { detectCodecInternal(it.videoTracks) }
        }

        /**
         * Only the first video track is checked. When its metadata names no codec, the codec is
         * detected from the first frame's data, and null is returned if the track has no frames.
         */
        private fun detectCodecInternal(tracks: List<DemuxerTrack>): Codec? {
            if (tracks.isEmpty()) {
                return null
            }

            val track = tracks[0]
            var codec = track.meta.codec
            if (codec == null) {
                val frame = track.nextFrame() ?: return null
                codec = JCodecUtil.detectDecoder(frame.data)
            }
            return codec
        }
    }
}
