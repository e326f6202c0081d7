/*
 * Turns files and strings into lowercase hex digests: MD5 through commons-codec DigestUtils and a
 * local hex encoder, and SHA-256 and MD5 through MessageDigest. On a caught exception the public
 * methods log to Timber and AppLoggerBridge as FILE_ERROR and return an empty string, so callers
 * must read "" as failure.
 */
package pt.iservices.ismedia.helpers

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.apache.commons.codec.digest.DigestUtils
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import timber.log.Timber

object Encipher {

    const val SALT = "SALT_PLACEHOLDER"

    fun getMD5OfFile(filePath: String): String {
        return try {
            // The use block closes the stream after hashing, and a missing or unreadable file
            // throws and yields "".
            val fileInputStream = FileInputStream(File(filePath))
            val md5Bytes: ByteArray = fileInputStream.use { DigestUtils.md5(it) }
            toHex(md5Bytes).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            val msg = e.localizedMessage ?: e.message ?: "Fail to get MD5 of file: `${filePath}`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.FILE_ERROR, msg, e)
            ""
        }
    }

    fun getMD5OfString(string: String): String {
        return try {
            // DigestUtils hashes the UTF-8 bytes, and the 16 digest bytes become 32 hex
            // characters.
            val md5Bytes: ByteArray = DigestUtils.md5(string)
            toHex(md5Bytes).lowercase(Locale.ROOT)
        } catch (e: Exception) {
            // Only the first five characters of the input go into the log message.
            val msg = e.localizedMessage ?: e.message ?: "Fail to get MD5 of string: `${string.take(5)}...`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.FILE_ERROR, msg, e)
            ""
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, and callers lowercase the
     * result; for example, byte 0xAB (-85 signed) gives "AB".
     */
    private fun toHex(bytes: ByteArray): String {
        try {
            val hexChars = "0123456789ABCDEF"
            val result = StringBuffer()

            for (b in bytes) {
                // The infix calls evaluate left to right, so this is (b and 0xf0) shr 4, which
                // gives an index from 0 to 15 even for negative bytes.
                result.append(hexChars[b.toInt() and 0xf0 shr 4])
                        .append(hexChars[b.toInt() and 0x0f])
            }

            return result.toString()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            return ""
        }
    }

    /**
     * Returns 64 lowercase hex characters, the SHA-256 of the input's UTF-8 bytes.
     */
    fun encrypt(md5String: String): String {
        return try {
            val hexString = StringBuffer()
            val messageDigest = MessageDigest.getInstance("SHA-256")
            val hash: ByteArray = messageDigest.digest(md5String.toByteArray())

            // convert the bytes to hex format
            for (b in hash) {
                val hex = Integer.toHexString(0xff and b.toInt())
                // toHexString drops leading zeros, so a byte such as 0x05 gives "5" and needs the
                // padding '0'.
                if (hex.length == 1) {
                    hexString.append('0')
                }
                hexString.append(hex)
            }
            hexString.toString()
        } catch (e: Exception) {
            val msg = e.localizedMessage ?: e.message ?: "Fail to encrypt string: `${md5String.take(5)}...`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.FILE_ERROR, msg, e)
            ""
        }
    }

    /**
     * Gives the same 32-character lowercase MD5 hex as getMD5OfString, but only
     * NoSuchAlgorithmException is caught here, so other exceptions reach the caller.
     */
    fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            val msg = e.localizedMessage ?: e.message ?: "Fail to encrypt string: `${s.take(5)}...`!"
            Timber.e(e)
            AppLoggerBridge.log(EventType.FILE_ERROR, msg, e)
            return ""
        }
    }

}
