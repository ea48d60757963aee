package com.calnelin.peipei.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.ChatActivity;
import com.calnelin.peipei.adapter.UserRowAdapter;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.im.model.Contact;
import com.calnelin.peipei.im.model.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations stored on the phone, newest first: the partner, the last message and how many
 * are unread. A tap opens the chat.
 */
public class ConversationFragment extends Fragment {
    private View rootView;
    private TextView emptyView;
    private final List<IMessage> conversations = new ArrayList<>();
    private UserRowAdapter<IMessage> adapter;

    private void initViews() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new UserRowAdapter<IMessage>(conversations) {
            @Override
            protected void bind(Holder holder, IMessage last) {
                final int uid = (int) ContactDao.getConversationId(last.sessionId);
                final Contact contact = ContactDao.get(uid);
                final String nickname = contact != null ? contact.nickname : last.sessionId;
                String summary = last.msgType == 0 ? last.content : getResources().getStringArray(R.array.message_summaries)[last.msgType];
                int unread = MessageDao.countUnread(uid);
                holder.show(contact != null ? contact.faceUrl : null, nickname,
                        unread > 0 ? getString(R.string.unread_summary, unread, summary) : summary);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), ChatActivity.class)
                                .putExtra("user_id", uid)
                                .putExtra("nickname", nickname)
                                .putExtra("face_url", contact != null ? contact.faceUrl : null));
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_conversation_data);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, new FrameLayout(getActivity()), true);
            initViews();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("消息");
        return rootView;
    }

    /** Read again each time the list shows, so new and read messages are current. */
    @Override
    public void onResume() {
        super.onResume();
        conversations.clear();
        conversations.addAll(MessageDao.queryConversations());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
