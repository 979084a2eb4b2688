/*
 * Base for screens. It gives each screen a lazily built ActivityComponent over the App's
 * DataManager, plus toast helpers: short toasts for showToast and long ones for messages.
 */
package co.valmera.app.ui.base

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.App
import co.valmera.app.di.ActivityComponent
import core.app.shared.ui.base.ChatTarget

abstract class BaseActivity : AppCompatActivity() {

    val activityComponent by lazy { ActivityComponent((application as App).dataManager) }

    abstract fun getChatTarget(): ChatTarget?

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Looks up the string resource and shows it as a long toast.
     */
    fun showErrorMessage(resId: Int) = showMessage(getString(resId))
}
