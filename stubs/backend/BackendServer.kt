package backend

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.sms.SmsDetailsModel
import java.io.IOException
import java.util.Random

/**
 * A small working replacement for the app's backend server (the real one is not part of this project).
 * Its data lives in memory, one server per app; a test or a run puts the organisation's data in.
 */
class BackendServer {
    class Chat(val name: String, val isGroup: Boolean, val type: Int)
    class LivePlan(var hoursLeft: Int, val minimumHours: Int, val costPerHour: Float, val gst: Int, var negativeCredits: Int, val note: String?)

    val chats = mutableListOf<Chat>()
    var smsPlan: SmsDetailsModel.SmsDetailsData? = null
    var livePlan: LivePlan? = null
    /** The organisation's owners: only they may recharge. */
    val owners = mutableSetOf<String>()
    /** Every OTP message sent, as the phone receives it. */
    val sentSms = mutableListOf<String>()
    /** While true the server is out of reach, and OTP requests fail as they would with no network. */
    var unreachable = false
    private val otps = mutableMapOf<String, Pair<String, Long>>()
    private val creditedPayments = mutableSetOf<String>()
    private val random = Random()

    fun getChats(isGroup: Boolean, type: Int) = chats.filter { it.isGroup == isGroup && it.type == type }

    fun getSmsDetails() = SmsDetailsModel(smsPlan ?: throw IOException("No SMS plan"))

    fun getLiveStreamDetails(): LiveStreamResponseModel {
        val plan = livePlan ?: throw IOException("No live stream plan")
        return LiveStreamResponseModel(plan.run {
            LiveStreamResponseModel.LiveStreamData("$hoursLeft hrs", minimumHours, costPerHour, gst, negativeCredits, note)
        })
    }

    fun rechargeSms(paymentId: String, amount: Long, units: Long) {
        val plan = getSmsDetails().data!!
        credit(paymentId)
        smsPlan = plan.copy(smsLeft = plan.smsLeft + units.toInt())
    }

    /** The hours first pay off the negative credits; the rest is added to the time left. */
    fun rechargeLive(paymentId: String, amount: Long, hours: Long) {
        val plan = livePlan ?: throw IOException("No live stream plan")
        credit(paymentId)
        val owed = minOf(hours.toInt(), plan.negativeCredits)
        plan.negativeCredits -= owed
        plan.hoursLeft += hours.toInt() - owed
    }

    private fun credit(paymentId: String) {
        if (!creditedPayments.add(paymentId)) throw IOException("Payment $paymentId is already used")
    }

    fun generateOtp(contact: String, countryCode: String, organizationId: Int, otpMode: Int, viaCall: Boolean, appHash: String): GenerateOtp.GenerateOtpResponse {
        if (unreachable) throw IOException("Server unreachable")
        val code = String.format("%04d", random.nextInt(10000))
        val sessionId = random.nextInt(Int.MAX_VALUE).toLong()
        otps[contact] = code to sessionId
        sentSms += "<#> $code is your verification code\n$appHash"
        return GenerateOtp.GenerateOtpResponse(sessionId)
    }

    /** Whether the user may recharge; throws for a wrong code or session. */
    fun verifyOtp(contact: String, code: String, sessionId: Long): Boolean {
        if (otps[contact] != code to sessionId) throw IOException("Wrong OTP")
        otps.remove(contact)
        return contact in owners
    }
}
