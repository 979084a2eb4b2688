/*
 * Requests OTPs for the OTP screen and publishes each request's progress as a Resource in
 * LiveData. The backend call runs synchronously on the calling thread. LOADING is therefore
 * followed at once by SUCCESS with the backend's answer, or by ERROR with its exception.
 */
package shared.app.main.ui.common.otp

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import shared.app.main.ui.base.LoadState
import shared.app.main.ui.base.Resource

class OtpViewModel(private val dataManager: DataManager) : ViewModel() {
    private val otpResponse = MutableLiveData<Resource<Any?>>()
    /**
     * Empty until setAppHash is called; whatever it holds is sent as is.
     */
    private var appHash = ""

    fun getOtpResponse(): LiveData<Resource<Any?>> = otpResponse

    fun getDataManager() = dataManager

    // Sent with each request, so that the SMS Retriever hands the message to this app.
    fun setAppHash(hash: String) {
        appHash = hash
    }

    fun generateOtp(contact: String, countryCode: String, organizationId: Int, otpMode: Int, viaCall: Boolean) {
        // Setting value must happen on the main thread, as with any MutableLiveData.
        otpResponse.value = Resource(LoadState.LOADING, null, null)
        otpResponse.value = runCatching {
            dataManager.backend.generateOtp(contact, countryCode, organizationId, otpMode, viaCall, appHash)
        }.fold({ Resource(LoadState.SUCCESS, it, null) }, { Resource(LoadState.ERROR, null, it) })
    }

    /**
     * Identical to generateOtp, including the app hash currently held.
     */
    fun retryOtp(contact: String, countryCode: String, organizationId: Int, otpMode: Int, viaCall: Boolean) =
        generateOtp(contact, countryCode, organizationId, otpMode, viaCall)
}
