/*
 * Runs a recharge screen in one of two modes, SMS credits or live-stream duration, chosen by the
 * boolean "live" intent extra. The presenter loads the details and calls back into showSmsDetails
 * or showLiveStreamData. Those methods fill the layout, and the quick-add buttons then grow a unit
 * count held as text in tv_sms_units. Each change recomputes the subtotal, GST and total through
 * updateSmsTotals or updateLiveTotals. Pay launches CommonOnlinePayActivity, and a successful
 * result with a payment id is sent to the presenter. Its success callback closes the screen with
 * RESULT_OK.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.lp.R
import core.app.shared.ui.base.ChatTarget
import shared.app.main.ui.common.utils.BooleanUtils
import core.app.shared.ui.tutor.smsrecharge.SmsRechargePresenter
import core.app.shared.ui.tutor.smsrecharge.SmsRechargeView
import kotlinx.android.synthetic.main.activity_sms_recharge.*
import java.util.Locale
import javax.inject.Inject

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    /**
     * Must be injected and attached, as injectDependencies does, before onCreate reads
     * hasPermission.
     */
    @Inject
    lateinit var presenter: SmsRechargePresenter<SmsRechargeView>

    /**
     * Filled only by the presenter's callbacks; the listeners and totals methods dereference these
     * with !!, so they rely on data having arrived first.
     */
    var smsDetails: SmsDetailsModel.SmsDetailsData? = null
    var liveStreamResponse: LiveStreamResponseModel? = null
    private var isLiveRecharge: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_recharge)
        // Read before setupListeners, because setupToolbar picks its title from this flag.
        isLiveRecharge = intent.getBooleanExtra("live", false)
        injectDependencies()
        setupListeners()
        // Without permission nothing is loaded; the screen shows a toast and closes right away.
        if (presenter.hasPermission()) {
            if (isLiveRecharge) {

                presenter.loadLiveStreamData()
            } else
                presenter.loadSmsDetails()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    /**
     * Stores the details for later price calculations and resets all totals to zero with an empty
     * unit count. It then calls updateSmsTotals, so the pay button shows the zero recharge amount.
     */
    override fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?) {
        this.smsDetails = smsDetails

        tv_sms_left_text.text = getString(R.string.sms_left)
        tv_sms_left.text = smsDetails!!.smsLeft.toString()
        tv_min_sms.text = String.format("+ %d", smsDetails.minimumSMS)
        tv_min_sms_2x.text = String.format("+ %d", smsDetails.minimumSMS * 2)
        tv_min_sms_5x.text = String.format("+ %d", smsDetails.minimumSMS * 5)
        tv_note.text = smsDetails.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_sms)
        // tax is required non-null here; the GST row appears only for a positive rate.
        if (smsDetails.tax!! > 0) {
            llGst.visibility = View.VISIBLE
            gstText.text = getString(R.string.gst_percent, smsDetails.tax)
        } else llGst.visibility = View.GONE

        updateSmsTotals()
    }

    /**
     * Live mode fills the same views with duration data.
     */
    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel) {

        liveStreamResponse = liveStreamData
        tv_sms_left_text.text = getString(R.string.duration_left)

        tv_sms_left.text = liveStreamData.data?.durationLeft
        tv_min_sms.text = String.format("+ %d", liveStreamData.data?.minimumLive)
        tv_min_sms_2x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 2)
        // In live mode this third quick-add button offers four times the minimum, not five as in
        // SMS mode, and its click handler adds the same four times.
        tv_min_sms_5x.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 4)
        tv_note.text = liveStreamData.data?.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_duration_in_hrs)
        // If data or tax is null, the GST row keeps whatever visibility it already had.
        liveStreamData.data?.let { data ->
            data.tax?.let { gst ->
                llGst.visibility = BooleanUtils.toVisibility(gst > 0)
                if (gst > 0) {
                    gstText.text = getString(R.string.gst_percent, gst)
                }
            }
        }
        updateLiveTotals()
    }

    fun injectDependencies() {
        activityComponent.inject(this)
        // Attaches this activity as the presenter's view; onDestroy undoes it with onDetach.
        presenter.onAttach(this)
    }

    fun setupToolbar(isLiveRecharge: Boolean) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if(isLiveRecharge){
            supportActionBar!!.title = getString(R.string.recharge_live)

        }else{
            supportActionBar!!.title = getString(R.string.sms_recharge_header)

        }
    }

    /**
     * Each quick-add button adds a multiple of the minimum to the current count. For example, a
     * minimum of 100 clicked twice in SMS mode gives 200. Every click then recomputes the totals
     * for the current mode.
     */
    fun setupListeners() {
        setupToolbar(isLiveRecharge)
        tv_min_sms.setOnClickListener {
            if (isLive()) {
                tv_sms_units.text = (getSmsUnits() + liveStreamResponse?.data!!.minimumLive!!).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text = (getSmsUnits() + smsDetails!!.minimumSMS).toString()
                updateSmsTotals()
            }
        }

        tv_min_sms_2x.setOnClickListener {
            if (isLive()) {
                tv_sms_units.text = (getSmsUnits() + liveStreamResponse?.data!!.minimumLive!! * 2).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text = (getSmsUnits() + smsDetails!!.minimumSMS * 2).toString()
                updateSmsTotals()
            }
        }
        tv_min_sms_5x.setOnClickListener {
            if (isLive()) {
                tv_sms_units.text = (getSmsUnits() + liveStreamResponse?.data!!.minimumLive!! * 4).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text = (getSmsUnits() + smsDetails!!.minimumSMS * 5).toString()
                updateSmsTotals()
            }

        }

        tv_clear.setOnClickListener {
            tv_sms_units.text = null
            if (isLive()) {
                updateLiveTotals()
            } else {
                updateSmsTotals()
            }
        }

        btn_pay.setOnClickListener {

            // A zero count is rejected before any price is worked out.
            if (getSmsUnits() == 0L) {
                showErrorMessage(R.string.select_non_zero_value)
            } else if (isLive()) {
                // The live minimum is any negative credit plus the base minimum. For example,
                // negativeCredits 3 and minimumLive 5 require at least 8 units.
                val minUnitsExpected = (liveStreamResponse?.data?.negativeCredits?.toLong()
                        ?: 0) + liveStreamResponse?.data?.minimumLive!!.toLong()
                Log.d("mincredits", minUnitsExpected.toString())
                if (getSmsUnits() < minUnitsExpected) {
                    showMessage(getString(R.string.minimun_recharge_should_be_of, minUnitsExpected))
                } else {
                    // The live price is in rupees and is multiplied by 100 for the payment amount.
                    // For example, 10 units at 2.0 with 10% tax gives 20 + 2 = 22, sent as 2200.
                    val price: Float = roundToTwoDecimals(getSmsUnits().toFloat() * liveStreamResponse?.data?.perLiveCost!!)
                    val taxRate = liveStreamResponse?.data!!.tax!!
                    val totalPriceWithTax = price + roundToTwoDecimals((taxRate * price / 100))
                    startPayment((totalPriceWithTax * 100).toLong(), getSmsUnits(), "Live Recharge")
                }
            } else {
                // perSmsCost is not divided by 100 here, so the amount sent is already 100 times
                // the total shown. For example, 500 units at 20 with 18% tax gives 10000 + 1800 =
                // 11800, while the screen shows 118.0.
                val price: Float = (getSmsUnits() * smsDetails!!.perSmsCost).toFloat()
                val taxRate = smsDetails!!.tax!!
                val totalPriceWithTax = price + roundToTwoDecimals((taxRate * price / 100))
                startPayment(totalPriceWithTax.toLong(), getSmsUnits(), "SMS Recharge")
            }
        }
    }

    fun isLive(): Boolean {
        return isLiveRecharge
    }

    /**
     * Formatting with Locale.US keeps a dot as the decimal separator, so toFloat can parse the
     * string on any device locale. For example, 17.456 becomes "17.46" and then 17.46.
     */
    fun roundToTwoDecimals(value: Float) = String.format(Locale.US, "%.2f", value).toFloat()

    /**
     * The unit count goes as a string under PARAM_ID, and the result comes back to
     * onActivityResult under request code 6009.
     */
    fun startPayment(amount: Long, units: Long, idLabel: String?) {
        Log.d("amount",amount.toString())
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", units.toString())
                .putExtra("PARAM_ID_LABEL", idLabel),
                6009)
    }


    /**
     * Only an OK result for request 6009 is handled; cancelled or other results are ignored
     * without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 6009 && resultCode == Activity.RESULT_OK -> {
                val paymentId = data?.getStringExtra("PARAM_RAZORPAY_ID")
                if (paymentId != null) {
                    if (isLiveRecharge) {

                        // The amount comes from the result intent, with 0 if it is absent. The
                        // units are read again from the text view, so the count must not change
                        // while payment is open.
                        presenter.rechargeLive(paymentId, data.getLongExtra("PARAM_AMOUNT", 0), getSmsUnits())
                    } else {

                        presenter.rechargeSms(paymentId, data.getLongExtra("PARAM_AMOUNT", 0), getSmsUnits())
                    }
                } else {
                    showErrorMessage(R.string.error_occured)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {
        // Detaches before super.onDestroy so the presenter stops calling into this view.
        presenter.onDetach()
        super.onDestroy()
    }

    fun updateSmsTotals() {
        tv_total_sms.text = getSmsUnits().toString()
        // The subtotal shown is units times perSmsCost divided by 100. For example, 500 × 20 / 100
        // = 100, with 18% GST of 18.0 and a total of 118.0.
        val priceInRupees = getSmsUnits() * smsDetails!!.perSmsCost / 100
        val priceInRupeesFormatted = priceInRupees.toFloat()

        val gst: Float = roundToTwoDecimals(priceInRupeesFormatted * smsDetails?.tax!! / 100)
        tv_subtotal_sms.text = "${getString(R.string.rupee_symbol)} $priceInRupees"
        tv_gst_sms.text = "${getString(R.string.rupee_symbol)} $gst"
        tv_price.text = "${getString(R.string.rupee_symbol)} ${priceInRupeesFormatted + gst}"

        val rechargeAmount: Float = priceInRupeesFormatted + gst
        btn_pay.text = getString(R.string.recharge_for, rechargeAmount)

        // The clear action is greyed out when the count is zero and highlighted otherwise.
        if (getSmsUnits() == 0L)
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    fun updateLiveTotals() {
        tv_total_sms.text = getSmsUnits().toString()
        // The subtotal and GST are each rounded to two decimals, and their sum is rounded again
        // for the button label.
        val priceInRupeesFormatted: Float = roundToTwoDecimals(getSmsUnits().toFloat() * liveStreamResponse?.data?.perLiveCost!!)
        val gst: Float = roundToTwoDecimals(liveStreamResponse?.data?.tax!! * priceInRupeesFormatted / 100)
        tv_subtotal_sms.text = "${getString(R.string.rupee_symbol)} $priceInRupeesFormatted"
        tv_gst_sms.text = "${getString(R.string.rupee_symbol)} $gst"
        tv_price.text = "${getString(R.string.rupee_symbol)} ${priceInRupeesFormatted + gst}"

        val rechargeAmount: Float = roundToTwoDecimals(priceInRupeesFormatted + gst)
        btn_pay.text = getString(R.string.recharge_for, rechargeAmount)

        if (getSmsUnits() == 0L)
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorSecondaryText))
        else
            tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

    }

    /**
     * An empty unit field counts as zero; any other text is parsed as a Long.
     */
    fun getSmsUnits(): Long = if (TextUtils.isEmpty(tv_sms_units.text)) 0L else tv_sms_units.text.toString().toLong()


    /**
     * Returns RESULT_OK with an empty intent so the caller can tell the recharge went through.
     */
    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Returns null, so this screen names no chat target.
     */
    override fun getChatTarget(): ChatTarget? {
        return null
    }

}
