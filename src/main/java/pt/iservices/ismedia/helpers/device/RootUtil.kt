package pt.iservices.ismedia.helpers.device

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import java9.util.concurrent.CompletableFuture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import pt.iservices.ismedia.iSMedia

import timber.log.Timber

/**
 * RootUtil
 *
 * Provides utility functions to check if the device is rooted.
 * It includes methods to verify the presence of the `su` binary, test root access,
 * and handle timeouts gracefully.
 *
 * ### Example Usage:
 * ```
 * RootUtil.checkRoot()
 * if (iSMedia.instance.isRooted) {
 *     Timber.d("Root access is available.")
 * } else {
 *     Timber.d("Root access is not available.")
 * }
 * ```
 */

object RootUtil {

    /**
     * Checks if the device is rooted and sets the `isRooted` flag in the singleton.
     */
    fun checkRoot() {
        Timber.d("Checking if device is rooted...")
        val instance = iSMedia.instance
        // isRooted becomes true only when an su file exists and su -c id actually runs as uid 0.
        instance.setRooted(if (isDeviceRooted()) {
            Timber.d("Binary `su` is present!")
            Timber.d("Checking if device is rooted using `su` command...")
            if (checkRootMethod()) {
                Timber.d("!!! Device is rooted !!!")
                true
            } else {
                Timber.d("Fail to execute `su` command on OS shell")
                Timber.d("!!! Device is not rooted !!!")
                false
            }
        } else {
            Timber.d("!!! Device is not rooted !!!")
            false
        })
    }

    /**
     * Verifies existence of `su`.
     *
     * @return `true` if the `su` binary is found, `false` otherwise.
     */
    fun isDeviceRooted(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
        )
        // One existing path is enough. The files are only checked for existence, not run.
        return paths.any { File(it).exists() }
    }

    /**
     * Tries to execute `su` on OS.
     *
     * @return `true` if the `su` command can be executed, `false` otherwise.
     */
    fun checkRootMethod(): Boolean {
        var process: Process? = null
        return try {
            val exec = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            process = exec
            // Only the first output line is read. Both exit code 0 and "uid=0" in that line are
            // required.
            val result = BufferedReader(InputStreamReader(exec.inputStream)).readLine()
            // waitFor has no time limit here; checkRootWithTimeout is the bounded variant.
            exec.waitFor() == 0 && result?.contains("uid=0") == true
        } catch (e: Exception) {
            Timber.e(e, "Device not rooted or permission denied: ${e.localizedMessage}")
            false
        } finally {
            // Runs on every path, including exceptions, so the su process is always destroyed.
            process?.destroy()
        }
    }

    /**
     * Checks root access by running `su -c id`, giving up after [timeoutMs] milliseconds.
     *
     * @return `true` if the command finished in time with exit code 0, `false` otherwise.
     */
    suspend fun checkRootWithTimeout(timeoutMs: Long = 5000): Boolean {
        // exec and waitFor block, so the work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
                val executionFuture = CompletableFuture<Int>()

                // waitFor blocks, so it runs on a plain thread while the coroutine polls the
                // future. An exception there completes the future with -1, which counts as
                // failure.
                Thread {
                    try {
                        val exitVal = process.waitFor()
                        executionFuture.complete(exitVal)
                    } catch (e: Exception) {
                        executionFuture.complete(-1)
                    }
                }.start()

                val startTime = System.currentTimeMillis()
                var isProcessComplete = false
                var exitCode = -1

                // Polls every 100 ms, so the default 5000 ms allows about 50 checks. If su never
                // exits, the wait lasts the full timeout.
                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    if (executionFuture.isDone) {
                        exitCode = executionFuture.get()
                        isProcessComplete = true
                        break
                    }
                    // delay suspends rather than blocking the IO thread between polls.
                    delay(100)
                }

                // On timeout, destroying the process lets the waiting thread's waitFor return.
                process.destroy()
                // Unlike checkRootMethod, the output is not read, so exit code 0 alone counts as
                // root.
                isProcessComplete && exitCode == 0

            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
                false
            } finally {
                process?.destroy()
            }
        }
    }
}
