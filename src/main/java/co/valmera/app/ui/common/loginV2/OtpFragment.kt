/*
 * Runs the one-time-code step of login for a mobile number or an email address. setupView asks
 * OtpViewModel to generate a code, and handleOtpResponse then stores the session id and starts a
 * one-second countdown that ends by showing the resend link. A four-character code, typed or taken
 * from a "PARAM_SMS" local broadcast while resumed, is either returned to LoginBottomSheetActivity
 * as a result when that activity has a token, or passed to the host's VerifyListener. onCreateView
 * must run first, because setupView and the receivedCredentials observer use otpBinding and
 * viewModel.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.SmsMessage
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.lp.R

import com.google.android.gms.auth.api.phone.SmsRetriever

import shared.app.main.databinding.OtpBinding
import shared.app.main.ui.base.LoadState
import shared.app.main.ui.base.BaseFragment
import shared.app.main.ui.base.Resource
import shared.app.main.ui.common.otp.OtpFragmentContract
import shared.app.main.ui.common.otp.OtpViewModel
import shared.app.main.ui.common.utils.BooleanUtils
import shared.app.main.utils.AppConstants
import shared.app.main.utils.AppHash
import shared.app.main.utils.DeviceAppHash

import kotlin.properties.Delegates

class OtpFragment : BaseFragment(), OtpFragmentContract {
    /**
     * Gates the call-OTP controls: sendOtpViaCall requests a call and setResendVisibility touches
     * the call views only when this equals YES.
     */
    private val callOtpEnabled = AppConstants.YesNo.NO.value
    private var isViaCall: Boolean = false
    private var actionListener: ActionListener? = null
    private var verifyListener: VerifyListener? = null
    private var isEmail: Boolean = false
    private var isMobile: Boolean = false
    // 0 for a mobile number, 1 for an email address
    private var otpMode: Int = 0
    private var contact: String? = null
    private var token: String? = null
    private var smsReceiver: SMSBroadcastReceiver? = null
    /**
     * Filled from a successful generate or retry response and sent with every verification; it
     * stays 0 until the first success.
     */
    private var sessionId: Long = 0
    lateinit var otpBinding: OtpBinding
    private lateinit var viewModel: OtpViewModel
    private var handler: Handler? = null
    private var delayedRunnable: Runnable? = null
    /**
     * Overwritten from the fragment arguments in onCreateView; when it is NO and the mode is
     * mobile, verifyEnteredOtp refuses the typed code.
     */
    private var manualOtp = AppConstants.YesNo.YES.value
    /**
     * Seconds left before resend appears. Starting at 16, startCountdown decrements before each
     * one-second tick, so the timer shows 15 down to 1 and resend appears after about 16 seconds.
     */
    private var countdown = 16
    /**
     * Changes are acted on only while the fragment is added and visible. A mobile number gives
     * otpMode 0; anything else gives otpMode 1, with isEmail set by the email check.
     */
    var receivedCredentials by Delegates.observable<String?>(null) { _, oldValue, newValue ->
        if (isAdded && isVisible) {
            contact = newValue
            isMobile = BooleanUtils.isMobileNumber(contact)
            isEmail = false
            otpMode = 0

            if (!isMobile) {
                isEmail = BooleanUtils.isEmail(contact!!)
                otpMode = 1
            }

            // Rebuilds the screen for the new contact, which also requests a fresh code through
            // generateOtp.
            setupView(null)
        }
    }

    /**
     * Set in onStop and consumed in onStart, so the countdown restarts after the fragment comes
     * back to the foreground.
     */
    private var resendPending = false

    /**
     * Only afterTextChanged acts: the verify button is enabled exactly when the field is
     * non-empty.
     */
    private val otpTextWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateVerifyButton()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    companion object {
        private const val PARAM_MANUAL_OTP = "param_manual_otp"

        /**
         * The manual-entry flag travels in the arguments bundle so that onCreateView can read it
         * back into manualOtp.
         */
        fun newInstance(manualOtp: Int): OtpFragment {
            val f = OtpFragment()
            val b = Bundle()
            b.putInt(PARAM_MANUAL_OTP, manualOtp)
            f.arguments = b
            return f
        }

        private fun logSmsSuccess(result: Void?) {
            Log.e("SMS", "success")
        }

        private fun logSmsFailure(exception: Exception) {
            Log.d("SMS", "failure")
        }
    }

    interface VerifyListener {
        fun onVerifyOtp(contact: String, enteredOtp: String, otpMode: Int, sessionId: Long, viaCall: Boolean)
    }

    interface ActionListener {
        fun onCallOtp()
        fun onResendOtp()
    }

    /**
     * Method to initiate call based verification
     */
    private fun sendOtpViaCall() {
        if (callOtpEnabled == AppConstants.YesNo.YES.value) {
            contact?.let {
                // The country code is the fixed "91", and the final true marks this as a
                // call-based retry; the result arrives through the same observer as generateOtp.
                viewModel.retryOtp(it, "91", organizationId, otpMode, true)
            }
        } else {
            showMessage(R.string.this_feature_not_available)
        }
    }

    /**
     * Method to call API for otp re-send
     */
    private fun resendOtp() {
        // The link stays hidden until handleOtpResponse shows it again, on ERROR or after the
        // restarted countdown ends.
        otpBinding.tvResendOtp.visibility = View.GONE
        contact?.let {
            viewModel.retryOtp(it, "91", organizationId, otpMode, false)
        }
    }

    fun setVerifyingViaCall(viaCall: Boolean) {
        isViaCall = viaCall
    }

    fun isVerifyingViaCall(): Boolean {
        return isViaCall
    }

    /**
     * Method to start countdown till the resend textView is visible
     */
    private fun startCountdown(isViaCall: Boolean) {
        // Decrementing before scheduling means the first visible value is one below the stored
        // countdown.
        countdown--

        Handler().postDelayed(
            {
                // Skips the view work, and stops the chain of ticks, once the fragment is detached
                // or hidden.
                if (isAdded && isVisible) {
                    if (countdown <= 0) {
                        setResendVisibility(true)
                    } else {
                        otpBinding.tvTimer.visibility = View.VISIBLE
                        otpBinding.tvTimer.setTextColor(resources.getColor(R.color.gray100))
                        if (isViaCall) {
                            otpBinding.tvTimer.text = getString(R.string.retry_via_call_in_seconds, countdown.toString())
                        } else {
                            otpBinding.tvTimer.text = getString(R.string.resend_code_in, countdown.toString())
                        }
                        // Each tick schedules the next, so the chain ends only when countdown
                        // reaches 0 or the fragment is no longer visible.
                        startCountdown(isViaCall)
                    }
                }
            },
            1000
        )
    }

    private fun startSmsRetriever() {
        // Starts the Play services SMS Retriever. Success and failure are only logged here; codes
        // reach this fragment through SMSBroadcastReceiver.
        val client = SmsRetriever.getClient(requireActivity())
        val task = client.startSmsRetriever()

        task.addOnSuccessListener {
            logSmsSuccess(it)
        }

        task.addOnFailureListener {
            logSmsFailure(it)
        }
    }

    override fun onOtpScreenReady() {
        super.onOtpScreenReady()
    }

    private fun setupClickListeners() {
        otpBinding.tvResendOtp.setOnClickListener {
            resendOtp()
        }

        otpBinding.etOtp.setOnClickListener {
            it.requestFocus()
        }

        otpBinding.llVerifyOtp.setOnClickListener {
            verifyEnteredOtp()
        }

        otpBinding.tvCallOtp.setOnClickListener {
            sendOtpViaCall()
        }
    }

    /**
     * Showing hides the timer, while hiding leaves the timer as it is. The call views follow the
     * same value only when call OTP is enabled.
     */
    private fun setResendVisibility(show: Boolean) {
        if (show)
            otpBinding.tvTimer.visibility = View.GONE

        otpBinding.tvResendOtp.visibility = BooleanUtils.toVisibility(show)
        if (callOtpEnabled == AppConstants.YesNo.YES.value) {
            otpBinding.tvCallOtp.visibility = BooleanUtils.toVisibility(show)
            otpBinding.viewCallSeparator.visibility = BooleanUtils.toVisibility(show)
        }
    }

    private fun storeSessionId(response: GenerateOtp.GenerateOtpResponse) {
        sessionId = response.getSessionId()
    }

    /**
     * Restores the full 16 seconds, so the next startCountdown shows 15 first.
     */
    private fun resetCountdown(isViaCall: Boolean) {
        countdown = 16
    }

    /**
     * Hands the retry to the host, as a call or an SMS resend depending on the flag set through
     * setVerifyingViaCall.
     */
    override fun onRetryRequested() {
        if (isViaCall) {
            actionListener?.onCallOtp()
        } else {
            actionListener?.onResendOtp()
        }
    }

    private fun verifyEnteredOtp() {
        // Manual entry can be disabled only in mobile mode (otpMode 0); email codes can always be
        // typed.
        if (manualOtp == AppConstants.YesNo.NO.value && otpMode == 0) {
            showToast(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
        } else {
            val enteredOtp = otpBinding.etOtp.text.toString()

            // Exactly four characters are accepted; for example "123" shows the wrong-OTP message
            // and "" shows the enter-valid-OTP message.
            if (enteredOtp.isNotEmpty() && enteredOtp.length == 4) {
                // Zeroing the countdown makes the next pending tick show the resend options
                // instead of the timer.
                countdown = 0
                verifyOtp(enteredOtp)
            } else {
                otpBinding.tvErrorInfo.visibility = View.VISIBLE
                if (enteredOtp.isEmpty())
                    otpBinding.tvErrorInfo.text = getString(R.string.please_enter_valid_otp)
                else
                    otpBinding.tvErrorInfo.text = getString(R.string.wrong_otp)
                BooleanUtils.shake(otpBinding.tvErrorInfo)

                // The error path hides the retry options for two seconds, then restores them only
                // if the countdown had already finished.
                otpBinding.tvResendOtp.visibility = View.GONE
                otpBinding.tvCallOtp.visibility = View.GONE
                otpBinding.viewCallSeparator.visibility = View.GONE

                Handler().postDelayed({
                    otpBinding.tvErrorInfo.visibility = View.GONE
                    if (countdown <= 0) {
                        if (callOtpEnabled == AppConstants.YesNo.YES.value) {
                            otpBinding.tvCallOtp.visibility = View.VISIBLE
                            otpBinding.viewCallSeparator.visibility = View.VISIBLE
                        }
                        otpBinding.tvResendOtp.visibility = View.VISIBLE
                    }
                }, 2000)
            }
        }
    }

    /**
     * Method for handling observers
     */
    private fun observeViewModel() {
        // The observer is tied to the view lifecycle, so responses stop arriving once the view is
        // destroyed.
        viewModel.getOtpResponse().observe(viewLifecycleOwner) {
            handleOtpResponse(it)
        }
    }

    /**
     * Method to handle resend OTP response
     */
    private fun handleOtpResponse(response: Resource<Any?>?) {
        when (response?.status) {
            LoadState.LOADING -> {
                // With no network, only a toast is shown and the resend controls are left as they
                // were.
                if (!isNetworkConnected()) {
                    showToast(R.string.no_internet_error)
                    return
                }
                setResendVisibility(false)
                showToast(R.string.lbl_otp_generate_msg)
            }

            LoadState.ERROR -> {
                showError(response.error?.localizedMessage)
                showToast(R.string.otp_generate_error)
                setResendVisibility(true)
            }

            LoadState.SUCCESS -> {
                (response.data as? GenerateOtp.GenerateOtpResponse)?.let { storeSessionId(it) }
                resetCountdown(false)
                startCountdown(false)
            }

            else -> {}
        }
    }

    private fun updateVerifyButton() {
        if (otpBinding.etOtp.text.toString().isNotEmpty()) {
            BooleanUtils.setViewEnabled(otpBinding.llVerifyOtp, true)
        } else {
            BooleanUtils.setViewEnabled(otpBinding.llVerifyOtp, false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Either listener is null when the host does not implement it, and every call through them
        // uses ?. so nothing happens in that case.
        actionListener = context as? ActionListener
        verifyListener = context as? VerifyListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        otpBinding = OtpBinding.inflate(inflater, container, false)

        val view: View = otpBinding.root

        // Injection runs before vmFactory is used on the next step to build the view model.
        getActivityComponent().inject(this)

        viewModel = ViewModelProvider(this, vmFactory)[OtpViewModel::class.java]
        observeViewModel()

        // Arguments are read before setupView, so manualOtp is in place before any verification.
        arguments?.let {
            manualOtp = it.getInt(PARAM_MANUAL_OTP)
        }

        setupView(view)

        // The SMS receiver is created only in mobile mode; it is registered in onResume and
        // unregistered in onPause.
        if (otpMode == 0) {
            smsReceiver = SMSBroadcastReceiver()
            startSmsRetriever()
        }

        return view
    }

    /**
     * Clearing the receiver here stops onResume from registering it again.
     */
    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause keeps broadcast codes from being filled in while the fragment is
        // not in the foreground.
        smsReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        smsReceiver?.let {
            // Only local broadcasts with the action "INTENT_FILTER_SMS" reach the receiver.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, IntentFilter("INTENT_FILTER_SMS"))
        }
    }

    override fun onStart() {
        super.onStart()
        if (resendPending) {
            // The flag is cleared before the call, so the countdown resumes with the SMS wording
            // (isViaCall false).
            resendPending = false
            startCountdown(resendPending)
        }
    }

    override fun onStop() {
        super.onStop()
        delayedRunnable?.let { runnable ->
            handler?.removeCallbacks(runnable)
        }
        // Marks the countdown for restart in the next onStart.
        resendPending = true
    }

    /**
     * Reads raw PDUs from the "pdus" extra. For each part whose sender contains "CLASSP", it takes
     * the first four characters of the first part's body and passes them to fillOtp on the
     * fragment field, which must be set for anything to happen.
     */
    inner class SMSReceiver : BroadcastReceiver() {
        var fragment: OtpFragment? = null

        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            if (bundle != null) {
                val pdus = bundle["pdus"] as Array<Any>?

                if (pdus != null) {
                    val msgs = arrayOfNulls<SmsMessage>(pdus.size)
                    for (i in msgs.indices) {
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)

                        // get the sender of the message
                        val originAddress = msgs[i]?.originatingAddress
                        if (originAddress!!.contains("CLASSP")) {
                            // take the code from the start of the message body
                            val str = msgs[0]?.messageBody?.substring(0, 4)

                            if (str != null)
                                fragment?.fillOtp(str)
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects the code under "PARAM_SMS". A missing or null extra prompts the user to type the
     * code instead.
     */
    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("PARAM_SMS")) {
                val sms = intent.getStringExtra("PARAM_SMS")

                if (sms != null) {
                    fillOtp(sms)
                } else {
                    showMessage(R.string.please_enter_otp)
                }
            } else {
                showMessage(R.string.please_enter_otp)
            }
        }
    }

    private fun verifyOtp(otp: String) {
        handler?.removeCallbacksAndMessages(null)
        hideKeyboard()

        val loginActivity = activity as? LoginBottomSheetActivity
        // A token from LoginBottomSheetActivity chooses the result-returning path; without one,
        // the code goes to VerifyListener.
        token = loginActivity?.getToken()

        if (token != null) {
            val bundle = Bundle()
            // The caller reads the code from "param_otp_token" and the session id from
            // "param_session_id" in the RESULT_OK intent.
            bundle.putString("param_otp_token", otp)
            bundle.putLong("param_session_id", sessionId)

            val intent = Intent()
            intent.putExtras(bundle)
            loginActivity?.setResult(Activity.RESULT_OK, intent)
            loginActivity?.finish()

            return
        } else {
            if (isEmail) {
                otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_email))
            } else {
                otpBinding.llVerifyOtp.setLoading(true, getString(R.string.verifying_mobile_no))
            }

            contact?.let {
                if (isMobile)
                    // The mobile number is saved before the listener is told, so it is already
                    // stored when verification proceeds.
                    viewModel.getDataManager().saveMobileNumber(it)

                verifyListener?.onVerifyOtp(
                    it,
                    otp,
                    otpMode,
                    sessionId,
                    isVerifyingViaCall()
                )

                // After 800 ms the button drops its loading state and shows the verify label and
                // lock icon again, whatever the listener did.
                Handler().postDelayed(
                    Runnable {
                        if (!isAdded && !isVisible) return@Runnable

                        otpBinding.llVerifyOtp.updateState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)
                    },
                    800
                )
            }
        }
    }

    override fun setupView(view: View?) {
        // Called from onCreateView and again for each new contact. Each call clears the field,
        // disables verify and, when a contact is known, requests a new code.
        setupClickListeners()
        viewModel.setAppHash(deviceHash())

        otpBinding.etOtp.requestFocus()
        otpBinding.etOtp.setText("")
        BooleanUtils.setViewEnabled(otpBinding.llVerifyOtp, false)

        otpBinding.llVerifyOtp.updateState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)

        if (isMobile || isEmail) {
            // The contact is wrapped in black font markup; a mobile number such as 9876543210 is
            // shown as "+91-9876543210".
            val mContact = "<font color='#000000'>${if (isMobile) "+91-$contact" else "$contact"}</font>"

            // API 24 and later need the legacy mode flag; older versions use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                otpBinding.tvEnterOtpInfo.text = Html.fromHtml(
                    getString(
                        R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91,
                        mContact
                    ), Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                otpBinding.tvEnterOtpInfo.text = Html.fromHtml(
                    getString(
                        R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91,
                        mContact
                    )
                )
            }

            if (isMobile)
                otpBinding.tvVerifyTitle.text = getString(R.string.verify_your_mobile_number)
            else {
                otpBinding.tvVerifyTitle.text = getString(R.string.verify_your_email_address)
            }
        }

        contact?.let {
            // On the first setupView from onCreateView, contact is usually still null, so no code
            // is requested until receivedCredentials supplies one.
            viewModel.generateOtp(it, "91", organizationId, otpMode, false)
        }

        // Removing before adding keeps repeated setupView calls from attaching the watcher more
        // than once.
        otpBinding.etOtp.removeTextChangedListener(otpTextWatcher)
        otpBinding.etOtp.addTextChangedListener(otpTextWatcher)
    }

    private fun fillOtp(otp: String) {
        // Setting the text also fires the watcher, and verification follows at once without the
        // four-character check that typed codes get.
        otpBinding.etOtp.setText(otp)
        verifyOtp(otp)
    }

    private fun deviceHash(): String {
        // Only the first hash reported by DeviceAppHash is passed to the view model.
        return AppHash.firstOf(DeviceAppHash(requireContext()).getAppHashes())
    }
}
