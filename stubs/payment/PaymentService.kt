package payment

/**
 * A plain stand-in for the online payment service, which is not rebuilt here. It answers unpaid;
 * only a test's own call to [payNextRequests] makes it pay.
 */
object PaymentService {
    private var pays = false
    private var payments = 0

    fun payNextRequests(pay: Boolean) {
        pays = pay
    }

    /** The new payment's id, or null when unpaid. */
    fun pay(amount: Long, id: String?, label: String?): String? = if (pays) "pay_${++payments}" else null
}
