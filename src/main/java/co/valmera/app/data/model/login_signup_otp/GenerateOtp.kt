/*
 * Wraps the session id that the backend returns for an OTP request.
 */
package co.valmera.app.data.model.login_signup_otp

class GenerateOtp {

    class GenerateOtpResponse(private val sessionId: Long) {
        fun getSessionId() = sessionId
    }
}
