/*
 * Carries the SMS plan. The counts and the price are required, while tax, text and data itself may
 * be null.
 */
package co.valmera.app.data.model.sms

class SmsDetailsModel(val data: SmsDetailsData?) {

    /** perSmsCost is in paise; tax is the GST in percent. */
    data class SmsDetailsData(val smsLeft: Int, val minimumSMS: Int, val perSmsCost: Int, val tax: Int?, val text: String?)
}
