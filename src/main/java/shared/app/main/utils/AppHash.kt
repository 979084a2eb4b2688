/*
 * Picks the single app hash that OTP requests carry.
 */
package shared.app.main.utils

object AppHash {
    // The one app hash an OTP request carries: the first, or "" when the app has none.
    fun firstOf(hashes: List<String>) = hashes.firstOrNull().orEmpty()
}
