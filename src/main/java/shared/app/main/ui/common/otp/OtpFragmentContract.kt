/*
 * Hooks that an OTP screen implements; onOtpScreenReady does nothing unless overridden.
 */
package shared.app.main.ui.common.otp

import android.view.View

interface OtpFragmentContract {
    fun onOtpScreenReady() {}
    fun onRetryRequested()
    fun setupView(view: View?)
}
