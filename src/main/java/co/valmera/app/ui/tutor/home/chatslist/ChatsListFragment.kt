/*
 * Shows the names of the chats the backend returns for the group flag and chat type given at
 * creation. An optional search box filters the list as the user types. The host activity decides
 * whether search shows by implementing ChatListener; any other host gets no search box. The chats
 * are fetched synchronously in onCreateView, so every view recreation fetches them again.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import co.valmera.app.App
import co.valmera.lp.R
import shared.app.main.ui.common.utils.BooleanUtils

class ChatsListFragment : Fragment() {
    private var chatListener: ChatListener? = null

    companion object {
        private const val PARAM_IS_GROUP = "param_is_group"
        private const val PARAM_CHAT_TYPE = "param_chat_type"

        /**
         * Create the fragment through this, not the constructor. onCreateView reads both arguments
         * through requireArguments, which throws when none were set.
         */
        fun newInstance(isGroup: Boolean, chatType: Int): ChatsListFragment {
            val f = ChatsListFragment()
            val b = Bundle()
            b.putBoolean(PARAM_IS_GROUP, isGroup)
            b.putInt(PARAM_CHAT_TYPE, chatType)
            f.arguments = b
            return f
        }
    }

    interface ChatListener {
        fun isSearchEnabled(): Boolean
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a ChatListener leaves this null, which hides the search box.
        chatListener = context as? ChatListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chats_list, container, false)
        val args = requireArguments()
        val chats = (requireActivity().application as App).dataManager.backend
            .getChats(args.getBoolean(PARAM_IS_GROUP), args.getInt(PARAM_CHAT_TYPE))
        // Only the names go to the adapter, so search filtering acts on the name text alone.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, chats.map { it.name })
        view.findViewById<ListView>(R.id.lvChats)!!.adapter = adapter

        val search = view.findViewById<EditText>(R.id.etSearch)!!
        search.visibility = BooleanUtils.toVisibility(chatListener?.isSearchEnabled() == true)
        search.addTextChangedListener(object : TextWatcher {
            // Each edit filters asynchronously through the adapter's Filter; an empty text brings
            // back the full list.
            override fun afterTextChanged(s: Editable) = adapter.filter.filter(s)
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        return view
    }
}
