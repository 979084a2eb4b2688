/*
 * Computes, with SHA-256, the 11-character hash that the SMS Retriever needs at the end of an SMS
 * to deliver it to this app. AppHash passes the first one on to OTP requests.
 */
package shared.app.main.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

/** The SMS Retriever's app hash for each signing certificate of the app. */
class DeviceAppHash(private val context: Context) {

    @Suppress("DEPRECATION")
    fun getAppHashes(): List<String> {
        val packageName = context.packageName
        val signatures = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        // With no signatures, the list is empty.
        return signatures.orEmpty().map { signature ->
            val digest = MessageDigest.getInstance("SHA-256").digest("$packageName ${signature.toCharsString()}".toByteArray())
            // 9 bytes encode to exactly 12 Base64 characters, which are cut to 11.
            Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
        }
    }
}
