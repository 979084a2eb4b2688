/*
 * Holds the application-wide DataManager, which is built lazily on first use and then shared by
 * every screen.
 */
package co.valmera.app

import android.app.Application
import co.valmera.app.data.DataManager

class App : Application() {
    // The app's one DataManager: its preferences and the backend it talks to.
    val dataManager by lazy { DataManager(this) }
}
