/*
 * Keeps the sign-in state in the private "app" preferences. It also owns the one BackendServer
 * that screens and presenters reach through it.
 */
package co.valmera.app.data

import android.content.Context
import backend.BackendServer

class DataManager(context: Context) {
    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    val backend = BackendServer()

    // Saved at sign-in from the backend's answer; false while nobody has signed in.
    var canRecharge: Boolean
        get() = prefs.getBoolean("can_recharge", false)
        set(value) = prefs.edit().putBoolean("can_recharge", value).apply()

    /**
     * Stored under "mobile_number". apply() writes in the background, so no failed write is
     * reported here.
     */
    fun saveMobileNumber(mobileNumber: String) = prefs.edit().putString("mobile_number", mobileNumber).apply()
}
