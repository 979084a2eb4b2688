/*
 * Builds screen dependencies by hand from the one DataManager: a recharge presenter for
 * SmsRechargeActivity, and a ViewModel factory for OtpFragment.
 */
package co.valmera.app.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import core.app.shared.ui.tutor.smsrecharge.SmsRechargePresenter

/** Sets the @Inject fields, as a Dagger component would. */
class ActivityComponent(private val dataManager: DataManager) {

    fun inject(activity: SmsRechargeActivity) {
        activity.presenter = SmsRechargePresenter(dataManager)
    }

    fun inject(fragment: OtpFragment) {
        fragment.vmFactory = object : ViewModelProvider.Factory {
            // Works by reflection. It only works for ViewModel classes with a public constructor
            // that takes exactly one DataManager, such as OtpViewModel; any other class throws
            // NoSuchMethodException.
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.getConstructor(DataManager::class.java).newInstance(dataManager)
        }
    }
}
