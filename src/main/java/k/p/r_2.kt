package k.p

@Suppress("ClassName")
object r_2 {
    // The one app hash an OTP request carries: the first, or "" when the app has none.
    fun D(hashes: List<String>) = hashes.firstOrNull().orEmpty()
}
