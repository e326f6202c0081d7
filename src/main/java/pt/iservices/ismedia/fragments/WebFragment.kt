/*
 * Shows one media item's web page in a WebView for a fixed time, then hands control back to the
 * listener. Resuming starts display: the WebView gets its path loaded when connected, and a
 * main-looper handler posts a runnable that ends display after displayTime. Ending display cancels
 * the timer, detaches and destroys the WebView and clears media, the visibility flag and the view
 * reference. The client logs page events and drops the WebView if the system kills its renderer.
 */
package pt.iservices.ismedia.fragments

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.enum_.PlaybackState
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import timber.log.Timber

@Deprecated("WebFragment is deprecated! Use ImageFragment or VideoFragment instead!")
class WebFragment : BaseFragment() {
    private var handler: Handler? = null
    /**
     * One shared instance, so removeCallbacks in stopTask cancels exactly the callback that
     * startTask posted.
     */
    private val runnable = Runnable { onStopDisplaying() }

    var webView: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.webView)

        // The client is set before any load so that page events and renderer loss reach
        // CWebClient.
        webView?.webViewClient = CWebClient()
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.allowFileAccess = false
        webView?.settings?.allowContentAccess = false
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.builtInZoomControls = false
        webView?.settings?.databaseEnabled = false
        webView?.settings?.displayZoomControls = false
        webView?.settings?.domStorageEnabled = false
        webView?.settings?.loadWithOverviewMode = false
        webView?.settings?.mediaPlaybackRequiresUserGesture = false
        webView?.settings?.useWideViewPort = false

    }

    override fun onResume() {
        super.onResume()

        onStartDisplaying()
    }

    private fun startTask() {
        try {
            // Created lazily because stopTask clears it; the main looper makes the runnable run on
            // the UI thread.
            if (handler == null) {
                handler = Handler(Looper.getMainLooper())
            }

            // Delay is in milliseconds; for example, 10000 ends display ten seconds after this
            // call.
            handler?.postDelayed(runnable, displayTime)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    private fun stopTask() {
        try {
            handler?.removeCallbacks(runnable)

            // Calling stopTask again later finds no handler and does nothing.
            handler = null
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * The timer counts from this call: three seconds into a ten-second display, a restart ends
     * display ten seconds later.
     */
    fun restartTask() {
        stopTask()

        startTask()
    }

    override fun onStartDisplaying() {
        super.onStartDisplaying()

        // Repeat calls do nothing until onStopMedia resets the flag.
        if (isMediaVisible)
            return

        isMediaVisible = true

        try {
            // This return still runs the finally block, so the timer is posted and display ends
            // after displayTime.
            if (webView == null || media == null) {
                val msg = "Fail to display `${javaClass.simpleName}` ...\n" +
                        "Reason: WebView or Media is `null`!"

                Timber.w(msg)
                AppLoggerBridge.log(EventType.WEB_ERROR, msg)
                return
            }

            // When offline, the view is shown but nothing is loaded, and the timer still runs.
            if (ConnectionManager.isConnected()) {
                webView?.visibility = View.VISIBLE
                // A null path loads an empty string.
                webView?.loadUrl(media?.path ?: "")
            } else {
                webView?.visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            // Uses the localized message, then the plain message, then the fallback text.
            val msg = e.localizedMessage ?: e.message ?: "Fail to display `${javaClass.simpleName}` ...\n" +
                    "Media URL: `${media?.path}`!"

            Timber.e(e)
            AppLoggerBridge.log(EventType.WEB_ERROR, msg, e)
            logEventListener?.onLogEventState(EventType.WEB_ERROR, e, msg)
            // Reports the media as REMOVED so the listener can move on; the timer is still started
            // in finally.
            listener?.onDisplayNextMediaFragment(PlaybackState.REMOVED, media?.id?.toLong())
        } finally {
            startTask()
        }
    }

    override fun onStopDisplaying() {
        super.onStopDisplaying()

        // The runnable reaches this point: teardown comes first, then the listener is told this
        // fragment's position.
        onStopMedia()

        listener?.onViewPageChange(position)
    }

    override fun onStopMedia() {
        super.onStopMedia()

        stopTask()

        try {
            // The view is detached from its parent before it is destroyed.
            webView?.let {
                (it.parent as? ViewGroup)?.removeView(it)

                it.destroy()
            }
        } catch (e: Exception) {
            val msg = e.localizedMessage ?: e.message ?: "Fail to stop displaying `${javaClass.simpleName}` ... " +
                    "Media URL: `${media?.path}`!"

            Timber.e(e)
            AppLoggerBridge.log(EventType.ON_STOP_DISPLAYING_ERROR, msg, e)
            logEventListener?.onLogEventState(EventType.ON_STOP_DISPLAYING_ERROR, e, msg)
        } finally {
            // Runs even if destroy throws, so the next onStartDisplaying is not blocked by the
            // visibility guard.
            media = null

            isMediaVisible = false

            webView = null
        }
    }

    // Web View Client.
    inner class CWebClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Timber.d("On Page Started\nView: `$view`\nURL: `$url`\nFav-Icon: `$favicon`")

            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Timber.d("On Page Finished\nView: `$view`\nURL: `$url`")

            super.onPageFinished(view, url)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // The system killed the renderer without a crash. Returning true marks this as
            // handled, but the WebView cannot be used again, so it is destroyed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
                Timber.w("On Render Process Gone\nView: `$view`\nDetail: `$detail`")

                // The render process was killed by the system, not crashed: drop the WebView.
                Timber.w("The System killed the `WebView` to reclaim memory resources...\n" +
                        "Try recreate the `WebView`...")

                webView?.let {
                    (it.parent as? ViewGroup)?.removeView(it)

                    it.destroy()

                    // A later onStopMedia then finds no view and skips its own destroy.
                    webView = null
                }

                return true
            }

            Timber.w("The `WebView` render Crashed!")

            // Returning false lets the system terminate the application.
            return false
        }
    }

    companion object {
        const val TAG = "WebFragment"

        @JvmStatic
        fun newInstance() = WebFragment()
    }
}
