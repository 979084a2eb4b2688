/*
 * Hosts OtpFragment over the whole content area and handles its verify callback. The backend
 * checks the code; on success the recharge right from the sign-in is stored, RESULT_OK is set and
 * the screen closes.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import co.valmera.app.App
import co.valmera.lp.R
import core.app.shared.ui.base.ChatTarget
import co.valmera.app.ui.base.BaseActivity
import shared.app.main.utils.AppConstants

/**
 * Asks for and verifies the OTP of the contact in "param_contact" (a mobile number or an email address).
 * Takes an optional "param_token" and the manual-OTP flag "param_manual_otp" (YES when absent).
 */
class LoginBottomSheetActivity : BaseActivity(), OtpFragment.VerifyListener {

    override fun getChatTarget(): ChatTarget? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manual-OTP flag is passed as its Int value, so a missing extra becomes 1 (YES).
        val otpFragment = OtpFragment.newInstance(intent.getIntExtra("param_manual_otp", AppConstants.YesNo.YES.value))
        supportFragmentManager.beginTransaction().add(android.R.id.content, otpFragment).commit()
        // The fragment takes the contact only once it is shown, that is once the window is attached.
        window.decorView.post { otpFragment.receivedCredentials = intent.getStringExtra("param_contact") }
    }

    /**
     * Null when no token was passed.
     */
    fun getToken(): String? = intent.getStringExtra("param_token")

    override fun onVerifyOtp(contact: String, enteredOtp: String, otpMode: Int, sessionId: Long, viaCall: Boolean) {
        val dataManager = (application as App).dataManager
        // verifyOtp throws on a wrong code or session. runCatching turns that into the failure
        // branch, which shows the wrong-OTP toast and keeps the screen open.
        runCatching { dataManager.backend.verifyOtp(contact, enteredOtp, sessionId) }
            .onSuccess {
                // The Boolean that verifyOtp returns becomes canRecharge, which
                // SmsRechargePresenter.hasPermission reads later.
                dataManager.canRecharge = it
                setResult(RESULT_OK)
                finish()
            }
            .onFailure { showErrorMessage(R.string.wrong_otp) }
    }
}
