/*
 * Shows the chats-list fragment inside a screen with a back-enabled toolbar titled for student
 * groups. The activity is its own ChatListener, but it exposes no chat target and turns search
 * off.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.lp.R
import core.app.shared.ui.base.ChatTarget
import kotlinx.android.synthetic.main.activity_student_groups.*

class StudentGroupsActivity : BaseActivity(), ChatsListFragment.ChatListener {

    // Returns null, so this screen names no specific chat target for the fragment.
    override fun getChatTarget(): ChatTarget? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_groups)
        setupToolbar()
        // Uses add rather than replace, and runs on every onCreate, including recreation after a
        // config change.
        supportFragmentManager.beginTransaction().add(R.id.frameLayout, ChatsListFragment.newInstance(true, 2)).commit()
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.title_student_groups)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Returns false so search is disabled for the hosted chats list.
    override fun isSearchEnabled(): Boolean {
        return false
    }
}
