/*
 * A bottom status bar with a two-part message and two progress bars. Message and progress updates
 * are ignored while the bar is not visible. toggleStatusBar slides and fades the bar in or out.
 * isAnimating blocks overlapping toggles and is reset only when an animation ends.
 */
package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import pt.iservices.ismedia.R
import timber.log.Timber

class StatusView constructor(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    
    private lateinit var contentText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var downloadProgressBar: ProgressBar
    var isAnimating = false

    init {
        inflate(context, R.layout.view_bottom_status, this)
        contentText = findViewById(R.id.contentText)
        progressBar = findViewById(R.id.progressBar)
        downloadProgressBar = findViewById(R.id.downloadProgressBar)

        contentText.text = ""
        contentText.maxLines = 6
        progressBar.progress = 0;
        downloadProgressBar.progress = 0;
    }

    /**
     * A null title or message becomes an empty string.
     */
    fun setStatusMessage(title: String? = "", message: String? = "") {
        val t = title ?: ""
        val m = message ?: ""
        // An update made while the bar is hidden is lost, not stored, so the old text shows when
        // the bar returns.
        if (visibility != View.VISIBLE) return
        contentText.visibility = View.VISIBLE
        try {
            val builder = SpannableString("${t}\n${m}")
            // Only the title, the characters in [0, title length), is drawn 1.25 times larger. An
            // empty title gives a zero-length span.
            builder.setSpan(
                RelativeSizeSpan(1.25f),
                0,
                t.length,
                0
            )
            contentText.text = builder
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            contentText.text = "${t}\n${m}"
        }
    }

    fun showProgressBars(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
        downloadProgressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Each call also shows or hides both bars, and the default shows them.
     */
    fun setProgress(downloadProgress: Int, globalProgress: Int, isProgressBarsVisible: Boolean = true) {
        if (visibility != View.VISIBLE) return
        showProgressBars(isProgressBarsVisible)
        downloadProgressBar.progress = downloadProgress
        progressBar.progress = globalProgress;
    }

    fun toggleStatusBar(visible: Boolean) {
        // Requests are dropped if the view is detached, already in the asked-for state, or still
        // animating.
        if (!isAttachedToWindow || visible == (visibility == View.VISIBLE) || isAnimating) return
        isAnimating = true
        // Posting defers the work until after layout, so height has its measured value.
        post {
            // For a height of 120, showing starts at offset 120 and slides to 0 while fading in.
            // Hiding runs the reverse.
            translationY = if (visible) height.toFloat() else 0f
            alpha = if (visible) 0f else 1f
            // The view is made visible for both directions so the slide can be seen.
            visibility = View.VISIBLE
            animate().cancel()
            animate().setInterpolator(AccelerateInterpolator())
                .translationY(if (visible) 0f else height.toFloat())
                .alpha(if (visible) 1f else 0f)
                .withEndAction {
                    // Only after the animation ends does a hidden bar become GONE and new toggles
                    // get accepted.
                    visibility = if (visible) View.VISIBLE else View.GONE
                    isAnimating = false
                }
        }
    }
}
