/*
 * Checks the student-groups screen. Given backend chats, it must list only the matching groups by
 * name, hide search, and close on Up.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.content.Intent
import android.view.View
import android.widget.ListView
import backend.BackendServer
import co.valmera.app.App
import co.valmera.lp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudentGroupsActivityTest {

    @Test
    fun listsTheStudentGroupsAndGoesBack() {
        val app = RuntimeEnvironment.getApplication() as App
        // Only the entries built with true and 2 are expected below, in the order they were added.
        app.dataManager.backend.chats += listOf(
            BackendServer.Chat("Class 10 A", true, 2),
            BackendServer.Chat("Parents", true, 1),
            BackendServer.Chat("Asha", false, 2),
            BackendServer.Chat("Class 9 B", true, 2),
        )
        val activity = Robolectric.buildActivity(StudentGroupsActivity::class.java, Intent(app, StudentGroupsActivity::class.java)).setup().get()

        assertEquals("Student groups", activity.supportActionBar!!.title)
        val list = activity.requireViewById<ListView>(R.id.lvChats).adapter
        assertEquals(listOf("Class 10 A", "Class 9 B"), (0 until list.count).map { list.getItem(it) })
        // GONE means the host did not enable search through ChatListener.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.etSearch).visibility)

        // Up in the action bar finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
