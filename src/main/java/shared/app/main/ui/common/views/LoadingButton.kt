/*
 * Lays out a progress indicator followed by a label in a LinearLayout. Callers switch the
 * indicator and set the text in one call.
 */
package shared.app.main.ui.common.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import shared.app.main.ui.common.utils.BooleanUtils

/** A button with a progress and a label. */
class LoadingButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val progress = ProgressBar(context)
    private val label = TextView(context)

    init {
        addView(progress)
        addView(label)
    }

    fun setLoading(loading: Boolean, text: String) {
        // When hidden, the progress takes no space, because toVisibility maps false to GONE.
        progress.visibility = BooleanUtils.toVisibility(loading)
        label.text = text
    }

    fun updateState(loading: Boolean, text: String, icon: Int) {
        setLoading(loading, text)
        // icon is a drawable resource id shown left of the text; 0 removes it.
        label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }
}
