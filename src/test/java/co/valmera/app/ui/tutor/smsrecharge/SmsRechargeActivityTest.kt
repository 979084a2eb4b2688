/*
 * Exercises the recharge screen for SMS and live-stream hours under Robolectric. Each test sets
 * plans on the app's backend, picks quantities and pays through CommonOnlinePayActivity. It then
 * checks the prices, the amount sent in paise and the backend's balance afterwards. PaymentService
 * holds process-wide state: it is switched on only where a payment should succeed and reset after
 * every test.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import co.valmera.app.App
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.lp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import payment.PaymentService

@RunWith(RobolectricTestRunner::class)
class SmsRechargeActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val backend = app.dataManager.backend

    @Before
    fun signInAndSetPlans() {
        // Without this the screen closes at once, as closesWithoutPermission shows.
        app.dataManager.canRecharge = true
        // 100 SMS left, a minimum of 5, 20 paise each and 18% GST.
        backend.smsPlan = SmsDetailsModel.SmsDetailsData(100, 5, 20, 18, "Sent at once")
        // 2 hours left, a minimum of 5, ₹100 an hour, 18% GST, and 3 hours of negative credits
        // that are paid off first.
        backend.livePlan = BackendServer.LivePlan(2, 5, 100f, 18, 3, "Billed by the hour")
    }

    @After
    fun stopPaying() = PaymentService.payNextRequests(false)

    private fun start(live: Boolean) = Robolectric.buildActivity(
        SmsRechargeActivity::class.java, Intent(app, SmsRechargeActivity::class.java).putExtra("live", live)
    ).setup().get()

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun Activity.click(vararg ids: Int) = ids.forEach { requireViewById<View>(it).performClick() }

    /** Starts CommonOnlinePayActivity as asked and hands its answer back; returns what it was asked. */
    private fun payFor(activity: Activity): Intent {
        // This is null, and the next line throws, if the screen started nothing.
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The pay screen finishes in onCreate, so its result is ready once setup returns.
        val payScreen = shadowOf(Robolectric.buildActivity(CommonOnlinePayActivity::class.java, asked.intent).setup().get())
        // Hands that result to the recharge screen's onActivityResult, as the system would.
        shadowOf(activity).receiveResult(asked.intent, payScreen.resultCode, payScreen.resultIntent)
        return asked.intent
    }

    private fun assertRecharged(activity: Activity, toast: String) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rechargesSms() {
        val activity = start(live = false)
        assertEquals("100", activity.text(R.id.tv_sms_left))
        // The buttons add the minimum, twice the minimum and five times the minimum.
        assertEquals(listOf("+ 5", "+ 10", "+ 25"), listOf(R.id.tv_min_sms, R.id.tv_min_sms_2x, R.id.tv_min_sms_5x).map { activity.text(it) })
        assertEquals("GST (18%)", activity.text(R.id.gstText))

        activity.click(R.id.tv_min_sms, R.id.tv_min_sms_2x)
        // Choices add up: 5 + 10 = 15.
        assertEquals("15", activity.text(R.id.tv_total_sms))
        // 15 × 20 paise = ₹3, 18% of that is ₹0.54, and the total is ₹3.54.
        assertEquals(listOf("₹ 3", "₹ 0.54", "₹ 3.54", "Recharge for ₹ 3.54"),
            listOf(R.id.tv_subtotal_sms, R.id.tv_gst_sms, R.id.tv_price, R.id.btn_pay).map { activity.text(it) })
        activity.click(R.id.tv_clear)
        assertEquals("0", activity.text(R.id.tv_total_sms))

        activity.click(R.id.tv_min_sms_5x)
        PaymentService.payNextRequests(true)
        activity.click(R.id.btn_pay)
        // 25 SMS × 20 paise = 500 paise, plus 18% = 590 paise.
        assertEquals(590L, payFor(activity).getLongExtra("PARAM_AMOUNT", 0))
        assertRecharged(activity, "SMS recharge successful")
        // 100 + 25 = 125 once the backend has credited the purchase.
        assertEquals(125, backend.getSmsDetails().data!!.smsLeft)
    }

    @Test
    fun rechargesLiveStreamAboveItsMinimum() {
        val activity = start(live = true)
        assertEquals("2 hrs", activity.text(R.id.tv_sms_left))
        // Here the third button adds 20, four times the minimum of 5, where the SMS screen adds
        // five times.
        assertEquals(listOf("+ 5", "+ 10", "+ 20"), listOf(R.id.tv_min_sms, R.id.tv_min_sms_2x, R.id.tv_min_sms_5x).map { activity.text(it) })

        activity.click(R.id.tv_min_sms, R.id.btn_pay)
        // Five hours fall short, so only the toast shows and no pay screen starts. The 8 is the
        // minimum of 5 plus the 3 negative credits.
        assertEquals("The minimum recharge is 8", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)

        activity.click(R.id.tv_min_sms_2x)
        // 15 h × ₹100 = ₹1500, GST at 18% = ₹270, total ₹1770. The button shows two decimals where
        // the lines show one.
        assertEquals(listOf("15", "₹ 1500.0", "₹ 270.0", "₹ 1770.0", "Recharge for ₹ 1770.00"),
            listOf(R.id.tv_total_sms, R.id.tv_subtotal_sms, R.id.tv_gst_sms, R.id.tv_price, R.id.btn_pay).map { activity.text(it) })
        PaymentService.payNextRequests(true)
        activity.click(R.id.btn_pay)
        // ₹1770 goes out as 177000 paise.
        assertEquals(177000L, payFor(activity).getLongExtra("PARAM_AMOUNT", 0))
        assertRecharged(activity, "Live stream recharge successful")
        // The first 3 hours paid off the negative credits.
        assertEquals("14 hrs", backend.getLiveStreamDetails().data!!.durationLeft)
    }

    @Test
    fun paysOnlyWhenThePaymentServicePays() {
        // Starts the pay screen directly with 590 paise and an id, without the recharge screen.
        val asked = Intent(app, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", 590L).putExtra("PARAM_ID", "25")
        val unpaid = shadowOf(Robolectric.buildActivity(CommonOnlinePayActivity::class.java, asked).setup().get())
        // With PaymentService not switched on, nothing is paid.
        assertEquals(Activity.RESULT_CANCELED, unpaid.resultCode)

        PaymentService.payNextRequests(true)
        val paid = shadowOf(Robolectric.buildActivity(CommonOnlinePayActivity::class.java, asked).setup().get())
        assertEquals(Activity.RESULT_OK, paid.resultCode)
        assertTrue(paid.resultIntent.getStringExtra("PARAM_RAZORPAY_ID")!!.isNotEmpty())
        // The amount comes back unchanged beside the id.
        assertEquals(590L, paid.resultIntent.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun refusesWhatItCannotRecharge() {
        val activity = start(live = false)
        // Nothing is selected yet, so paying is refused.
        activity.click(R.id.btn_pay)
        assertEquals("Please select more than zero", ShadowToast.getTextOfLatestToast())

        activity.click(R.id.tv_min_sms, R.id.btn_pay)
        // PaymentService is off, so the answer is RESULT_CANCELED and nothing is credited.
        payFor(activity)
        assertFalse("an unpaid payment changes nothing", activity.isFinishing)
        activity.click(R.id.btn_pay)
        // RESULT_OK with an empty intent carries no payment id or amount. The recharge fails with
        // a generic message and the balance stays at 100.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast())
        assertEquals(100, backend.getSmsDetails().data!!.smsLeft)

        // With no plan the load fails, and its message reaches the toast.
        backend.smsPlan = null
        start(live = false)
        assertEquals("No SMS plan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closesWithoutPermission() {
        // Overrides the sign-in done in signInAndSetPlans.
        app.dataManager.canRecharge = false
        val activity = start(live = false)
        assertEquals("You do not have permission to recharge", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
