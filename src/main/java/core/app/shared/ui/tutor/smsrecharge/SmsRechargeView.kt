/*
 * Callbacks that SmsRechargePresenter makes to its screen. showSmsDetails receives null when the
 * backend sends no SMS data.
 */
package core.app.shared.ui.tutor.smsrecharge

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel

interface SmsRechargeView {
    fun showSmsDetails(smsDetails: SmsDetailsModel.SmsDetailsData?)
    fun showLiveStreamData(liveStreamData: LiveStreamResponseModel)
    fun onSmsRechargeSuccess()
    fun onLiveRechargeSuccess()
    fun showMessage(message: String)
}
