/*
 * Drives the OTP login screen end to end under Robolectric. Each test starts
 * LoginBottomSheetActivity with a contact, acts on OtpFragment's binding, and checks the SMS the
 * backend recorded, the toasts, the views and the activity result. Time moves only when idle
 * advances the paused main looper, which is where the resend countdown runs. The app's backend is
 * read directly to learn the code that was sent, and changed directly to add owners and outages.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import co.valmera.app.App
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shared.app.main.utils.AppConstants
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtpFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val backend = app.dataManager.backend
    private val mobile = "9876543210"

    private fun start(contact: String, token: String? = null, manualOtp: Int = AppConstants.YesNo.YES.value): LoginBottomSheetActivity {
        val intent = Intent(app, LoginBottomSheetActivity::class.java)
            .putExtra("param_contact", contact).putExtra("param_token", token).putExtra("param_manual_otp", manualOtp)
        // setup() creates and resumes the activity. The extra idle runs the contact handoff the
        // activity posts to its decor view, after which one SMS is already recorded.
        return Robolectric.buildActivity(LoginBottomSheetActivity::class.java, intent).setup().get().also { idle() }
    }

    // A second at a time: each tick of the countdown posts the next.
    private fun idle(seconds: Int = 0) {
        // With no seconds, this runs only what is due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle()
        repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }

    private val LoginBottomSheetActivity.fragment get() = supportFragmentManager.fragments.filterIsInstance<OtpFragment>().single()
    private val LoginBottomSheetActivity.otp get() = fragment.otpBinding

    /**
     * Uses the same four-digit pattern as OtpSmsReceiver, applied to the latest recorded SMS; !!
     * fails the test if there is none.
     */
    private fun sentCode() = Regex("\\d{4}").find(backend.sentSms.last())!!.value

    private fun LoginBottomSheetActivity.typeAndVerify(code: String) {
        otp.etOtp.setText(code)
        otp.llVerifyOtp.performClick()
        // Lets the work posted by the click finish before the test asserts.
        idle()
    }

    @Test
    fun requestsOtpWithTheAppHashThenOffersResend() {
        // A single signature gives DeviceAppHash exactly one hash. The message regex below checks
        // those 11 characters as the SMS's last line.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("3082"))
        val activity = start(mobile)

        assertEquals("Verify your mobile number", activity.otp.tvVerifyTitle.text.toString())
        assertTrue(activity.otp.tvEnterOtpInfo.text.endsWith("+91-$mobile"))
        // One SMS is recorded straight after start, with no click needed.
        assertEquals(1, backend.sentSms.size)
        assertTrue(backend.sentSms[0].matches(Regex("<#> \\d{4} is your verification code\n.{11}")))
        assertEquals("The OTP is on its way", ShadowToast.getTextOfLatestToast())
        // Fifteen seconds leave the resend link hidden, and the sixteenth shows it.
        idle(15)
        assertEquals(View.GONE, activity.otp.tvResendOtp.visibility)
        idle(1)
        assertEquals(View.VISIBLE, activity.otp.tvResendOtp.visibility)

        activity.otp.tvResendOtp.performClick()
        // The resend is recorded at once, before any idle.
        assertEquals(2, backend.sentSms.size)
        idle(1)
        // One second after a resend the timer reads 15, so the countdown restarts at its full
        // length.
        assertEquals("Resend code in 15 seconds", activity.otp.tvTimer.text.toString())

        activity.otp.tvCallOtp.performClick()
        assertEquals("This feature is not available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksEmailAddressesToVerifyTheirEmailThenNumbersTheirNumber() {
        // Typing is switched off (NO) so that the refusal later in this test can show up.
        val activity = start("asha@example.com", manualOtp = AppConstants.YesNo.NO.value)
        assertEquals("Verify your email address", activity.otp.tvVerifyTitle.text.toString())

        // Typed codes are refused for mobile numbers alone: this shows the number is verified in mobile mode.
        activity.fragment.receivedCredentials = mobile
        activity.typeAndVerify(sentCode())
        assertEquals("Typing the OTP has been disabled by the app owner", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offersResendAgainWhenARequestFails() {
        val activity = start(mobile)
        idle(16)
        // From here every backend call fails, so the resend request errors.
        backend.unreachable = true
        activity.otp.tvResendOtp.performClick()
        idle()
        assertEquals("The OTP could not be sent", ShadowToast.getTextOfLatestToast())
        // After a failure the link is offered again at once, without another countdown.
        assertEquals(View.VISIBLE, activity.otp.tvResendOtp.visibility)
    }

    @Test
    fun saysWhenThereIsNoNetwork() {
        // A null active network is what isNetworkConnected counts as offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        start(mobile)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun returnsTheCodeToTheTokensHolder() {
        // With a token, the result must carry the typed code and the session id under the keys
        // read below.
        val activity = start(mobile, token = "token")
        activity.typeAndVerify(sentCode())

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The backend throws unless these are its code and session.
        backend.verifyOtp(mobile, result.getStringExtra("param_otp_token")!!, result.getLongExtra("param_session_id", 0))
    }

    @Test
    fun signsInAnOwnerWithTheRightCode() {
        // Listing the number among the owners is what makes canRecharge end up true below.
        backend.owners += mobile
        val activity = start(mobile)
        activity.typeAndVerify(sentCode())

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // onVerifyOtp stored verifyOtp's Boolean in canRecharge before finishing.
        assertTrue(app.dataManager.canRecharge)
    }

    @Test
    fun refusesCodesItCannotVerify() {
        val activity = start(mobile)
        // An empty input is refused on the screen with an inline error.
        activity.typeAndVerify("")
        assertEquals("Please enter a valid OTP", activity.otp.tvErrorInfo.text.toString())
        // A three-digit code also gets the inline error, this time worded as a wrong OTP.
        activity.typeAndVerify("123")
        assertEquals("Wrong OTP", activity.otp.tvErrorInfo.text.toString())
        // Picks a four-digit code certain to differ from the one sent. The backend rejects it, and
        // onVerifyOtp's failure branch shows the toast.
        activity.typeAndVerify(if (sentCode() == "0000") "1111" else "0000")
        assertEquals("Wrong OTP", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A fresh screen with typing switched off refuses even the right code.
        start(mobile, manualOtp = AppConstants.YesNo.NO.value).typeAndVerify(sentCode())
        assertEquals("Typing the OTP has been disabled by the app owner", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fillsAndVerifiesTheCodeOfTheRetrievedSms() {
        val activity = start(mobile)
        val code = sentCode()
        // Delivers the real message as a successful retrieval. Its code must land in the OTP field
        // and be verified without a tap.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, backend.sentSms.last()))
        idle()
        assertEquals(code, activity.otp.etOtp.text.toString())
        assertTrue(activity.isFinishing)

        val waiting = start(mobile)
        // A time-out carries no message, so no code is handed on; the screen asks for the code and
        // stays open.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.TIMEOUT)))
        idle()
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast())
        assertFalse(waiting.isFinishing)
    }
}
