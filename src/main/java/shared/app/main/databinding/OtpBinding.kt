/*
 * Gives typed access to the views of the OTP layout. inflate builds the view tree, and each field
 * looks up its child once, at construction.
 */
package shared.app.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.valmera.lp.R
import shared.app.main.ui.common.views.LoadingButton

/** The binding of layout otp.xml, as view binding would generate it. */
class OtpBinding private constructor(val root: View) {
    /**
     * Each lookup uses !!, so a layout missing one of these ids fails at inflate with a
     * NullPointerException.
     */
    val tvVerifyTitle: TextView = root.findViewById(R.id.tvVerifyTitle)!!
    val tvEnterOtpInfo: TextView = root.findViewById(R.id.tvEnterOtpInfo)!!
    val etOtp: EditText = root.findViewById(R.id.etOtp)!!
    val tvErrorInfo: TextView = root.findViewById(R.id.tvErrorInfo)!!
    val llVerifyOtp: LoadingButton = root.findViewById(R.id.llVerifyOtp)!!
    val tvTimer: TextView = root.findViewById(R.id.tvTimer)!!
    val tvResendOtp: TextView = root.findViewById(R.id.tvResendOtp)!!
    val viewCallSeparator: View = root.findViewById(R.id.viewCallSeparator)!!
    val tvCallOtp: TextView = root.findViewById(R.id.tvCallOtp)!!

    companion object {
        /**
         * With attachToParent true and a parent given, the parent becomes root, as
         * LayoutInflater.inflate returns it. The ids are then searched under the parent.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            OtpBinding(inflater.inflate(R.layout.otp, parent, attachToParent))
    }
}
