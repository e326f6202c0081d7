/*
 * Upper limits on video width, height and bitrate, held together.
 */
package pt.iservices.ismedia.helpers

data class VideoConstraints(val maxWidth: Int, val maxHeight: Int, val maxBitrate: Int)
