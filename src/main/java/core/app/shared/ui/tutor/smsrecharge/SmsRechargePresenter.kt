/*
 * Sits between the recharge screen and the backend. Each load or recharge call runs synchronously
 * and passes its result, or a failure's message, to the attached view. Call onAttach before
 * loading and onDetach when the view goes; after detaching, every callback goes through view?, so
 * results are dropped.
 */
package core.app.shared.ui.tutor.smsrecharge

import co.valmera.app.data.DataManager

class SmsRechargePresenter<V : SmsRechargeView>(private val dataManager: DataManager) {
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        view = null
    }

    /**
     * False until a sign-in has stored true.
     */
    fun hasPermission() = dataManager.canRecharge

    fun loadSmsDetails() = request({ dataManager.backend.getSmsDetails() }) { view?.showSmsDetails(it.data) }

    fun loadLiveStreamData() = request({ dataManager.backend.getLiveStreamDetails() }) { view?.showLiveStreamData(it) }

    fun rechargeSms(paymentId: String, amount: Long, units: Long) =
        request({ dataManager.backend.rechargeSms(paymentId, amount, units) }) { view?.onSmsRechargeSuccess() }

    fun rechargeLive(paymentId: String, amount: Long, hours: Long) =
        request({ dataManager.backend.rechargeLive(paymentId, amount, hours) }) { view?.onLiveRechargeSuccess() }

    // A failed call reaches the view as a message.
    private fun <T> request(call: () -> T, onSuccess: (T) -> Unit) =
        runCatching(call).fold(onSuccess) { view?.showMessage(it.message.toString()) }
}
