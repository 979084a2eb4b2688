/*
 * Runs a payment with no layout of its own: it calls PaymentService in onCreate and finishes at
 * once with the outcome.
 */
package co.valmera.app.ui.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import payment.PaymentService

/** Pays PARAM_AMOUNT (paise) and answers RESULT_OK with the payment id, or RESULT_CANCELED when unpaid. */
class CommonOnlinePayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing amount reads as 0.
        val amount = intent.getLongExtra("PARAM_AMOUNT", 0)
        val paymentId = PaymentService.pay(amount, intent.getStringExtra("PARAM_ID"), intent.getStringExtra("PARAM_ID_LABEL"))
        if (paymentId != null)
            // Returns the amount beside the id, so the result alone says what was paid.
            setResult(RESULT_OK, Intent().putExtra("PARAM_RAZORPAY_ID", paymentId).putExtra("PARAM_AMOUNT", amount))
        else
            setResult(RESULT_CANCELED)
        finish()
    }
}
