/*
 * Base for fragments hosted by a BaseActivity. It forwards messages and the activity component to
 * that activity and adds network and keyboard helpers. Every forwarding helper casts
 * requireActivity() to BaseActivity, so it throws outside such an activity or before attach.
 */
package shared.app.main.ui.base

import android.content.Context
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.base.BaseActivity
import co.valmera.lp.R
import javax.inject.Inject

abstract class BaseFragment : Fragment() {

    /**
     * Set by ActivityComponent.inject; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    val organizationId get() = resources.getInteger(R.integer.organization_id)

    fun getActivityComponent() = (requireActivity() as BaseActivity).activityComponent

    fun showMessage(resId: Int) = (requireActivity() as BaseActivity).showErrorMessage(resId)

    fun showToast(resId: Int) = (requireActivity() as BaseActivity).showToast(getString(resId))

    /**
     * A null message shows nothing.
     */
    fun showError(message: String?) = message?.let { (requireActivity() as BaseActivity).showMessage(it) }

    fun isNetworkConnected() =
        (requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
