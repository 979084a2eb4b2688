/*
 * Shared constants. YesNo carries the Int form passed through extras: NO is 0 and YES is 1.
 */
package shared.app.main.utils

object AppConstants {
    enum class YesNo(val value: Int) { NO(0), YES(1) }
}
