/*
 * Small view and input helpers shared by screens.
 */
package shared.app.main.ui.common.utils

import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation

object BooleanUtils {

    fun toVisibility(show: Boolean) = if (show) View.VISIBLE else View.GONE

    /**
     * Accepts exactly ten digits and nothing else: "9876543210" passes, while "+919876543210" and
     * null do not.
     */
    fun isMobileNumber(text: String?) = text != null && text.matches(Regex("\\d{10}"))

    fun isEmail(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /**
     * Swings the view sideways by 10 pixels, three times over 300 ms.
     */
    fun shake(view: View) = view.startAnimation(TranslateAnimation(0f, 10f, 0f, 0f).apply {
        duration = 300
        interpolator = CycleInterpolator(3f)
    })

    fun setViewEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        // Half alpha marks the disabled state.
        view.alpha = if (enabled) 1f else 0.5f
    }
}
