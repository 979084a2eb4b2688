/*
 * Turns an SMS Retriever broadcast into an app-local "INTENT_FILTER_SMS" broadcast. That broadcast
 * is always sent unless the incoming intent has no extras, and the receiving side tells a
 * delivered code from a time-out by whether PARAM_SMS is present.
 */
package co.valmera.app.ui.common.loginV2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** Hands the code of the SMS Retriever's message on to OtpFragment; on a time-out, hands on no code. */
class OtpSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        val result = Intent("INTENT_FILTER_SMS")
        // Only a SUCCESS status looks at the message; a time-out or any other status leaves
        // PARAM_SMS unset.
        if ((extras.get(SmsRetriever.EXTRA_STATUS) as? Status)?.statusCode == CommonStatusCodes.SUCCESS) {
            // Takes the first run of four digits, so "<#> 1234 is your verification code" yields
            // "1234". A message with no such run, or no message at all, adds no extra.
            Regex("\\d{4}").find(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty())?.let { result.putExtra("PARAM_SMS", it.value) }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(result)
    }
}
