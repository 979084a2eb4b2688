/*
 * Carries the live-stream plan the backend returns. The data and every one of its fields may be
 * null, so readers must handle absent values.
 */
package co.valmera.app.data.model.liveClasses

class LiveStreamResponseModel(val data: LiveStreamData?) {

    /** perLiveCost is in rupees an hour; tax is the GST in percent. */
    class LiveStreamData(
        val durationLeft: String?,
        val minimumLive: Int?,
        val perLiveCost: Float?,
        val tax: Int?,
        val negativeCredits: Int?,
        val text: String?,
    )
}
