package pt.iservices.ismedia.helpers.exception_handler

import android.content.Context
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.iSMedia
import timber.log.Timber

/**
 * Intercepta qualquer crash da aplicação (Uncaught Exception).
 * Regista o erro e reinicia a aplicação.
 */
class GlobalExceptionHandler(val context: Context) : Thread.UncaughtExceptionHandler
{
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    init
    {
        Timber.d("!!! GlobalExceptionHandler Started !!!")
        // Guarda o gestor original
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Registering happens on construction, so creating another instance replaces this one as
        // the default handler for all threads.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable)
    {
        // The restart sits in finally, so it runs even if logging or shutdown throws.
        try
        {
            Timber.e(throwable, "FATAL CRASH on thread: `${thread.name}`")
            saveCrashLogToDisk(throwable)
        }
        catch (e: Exception)
        {
            Timber.e(e, e.localizedMessage)
        }
        finally
        {
            // Reinicia a aplicação
            iSMedia.getInstance().restartApplication(context)
        }
    }

    /**
     * Regista o erro através do AppLogger e encerra a aplicação.
     */
    private fun saveCrashLogToDisk(throwable: Throwable)
    {
        try
        {
            // Extraímos o essencial do erro
            val errorMessage = "Critical: ${throwable.localizedMessage ?: "Unknown Error"} \n ${throwable.stackTrace.take(5).joinToString("\n")}"
            // Log no Consola para o Timber capturar
            Timber.e(errorMessage)
            AppLogger.logImmediate(throwable.localizedMessage ?: "Crash", AppLogger.getSanitizedStackTrace(throwable), "CRITICAL_CRASH")
            // This runs before the restart in uncaughtException's finally block, so the app shuts
            // down first and then restarts.
            iSMedia.getInstance().shutdownApp()
        }
        catch (e: Exception)
        {
            Timber.e(e,e.localizedMessage)
        }
    }
}
