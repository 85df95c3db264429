/*
 * Shows a list of sessions. onCreateView wires a ListView to a SessionAdapter, onResume asks
 * SessionServiceFacade for sessions with PAGE_SIZE as the count and pushes the answer into the
 * adapter, and a row tap opens ChatActivity with that row's Conversation. The view has to exist
 * before onResume runs, because the callback writes into mAdapter.
 */
package com.alibaba.wukong.demo.imkit.session.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.R;
import com.alibaba.wukong.demo.imkit.business.SessionServiceFacade;
import com.alibaba.wukong.demo.imkit.chat.controller.ChatActivity;
import com.alibaba.wukong.demo.imkit.session.model.Session;
import com.alibaba.wukong.demo.util.AndTools;

import java.util.List;

/**
 * 会话列表：每次回到前台时重新拉取，点一行打开该会话的聊天窗口。
 */
public class SessionFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final int PAGE_SIZE = 50;

    private final SessionServiceFacade mService = new SessionServiceFacade();
    private SessionAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.session_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.session_list);
        // The empty view stands in for the list whenever the adapter has no rows, including before
        // the first answer arrives.
        listView.setEmptyView(view.findViewById(R.id.list_empty));
        mAdapter = new SessionAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the list is fetched again each time the
        // fragment comes back; each success replaces the whole list rather than adding to it.
        mService.listSessions(PAGE_SIZE, new Callback<List<Session>>() {
            @Override
            public void onSuccess(List<Session> sessions) {
                mAdapter.setList(sessions);
            }

            @Override
            public void onException(String code, String reason) {
                // getActivity() can be null once the fragment is detached; showToast then returns
                // without showing anything.
                AndTools.showToast(getActivity(), reason);
            }

            // Partial results are ignored; only onSuccess changes the list.
            @Override
            public void onProgress(List<Session> data, int progress) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // ChatActivity receives the Conversation object itself under EXTRA_CONVERSATION, not just
        // an id.
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION, mAdapter.getItem(position).mConversation);
        startActivity(intent);
    }
}
