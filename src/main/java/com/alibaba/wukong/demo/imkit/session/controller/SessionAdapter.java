/*
 * Feeds a ListView one two-line row per Session: the first line is the conversation title, the
 * second the session time formatted by DateUtil without the just-now form. setList swaps in a
 * whole new list and triggers a redraw, and getCount, getItem and getView all read that same
 * internal list by position.
 */
package com.alibaba.wukong.demo.imkit.session.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.wukong.demo.imkit.session.model.Session;
import com.alibaba.wukong.demo.imkit.widget.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表的 Adapter：每行显示会话标题和时间
 */
public class SessionAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Session> mSessions = new ArrayList<Session>();

    public SessionAdapter(Context context) {
        mContext = context;
    }

    /**
     * 替换列表中的会话
     */
    public void setList(List<Session> sessions) {
        // Copies the caller's elements into the adapter's own list, so later changes to the passed
        // list do not show until setList is called again; null leaves the list empty.
        mSessions.clear();
        if (sessions != null) {
            mSessions.addAll(sessions);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSessions.size();
    }

    @Override
    public Session getItem(int position) {
        return mSessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not tied to a session and shifts when the
        // list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the ListView offers no recycled row; the platform two-line layout
            // supplies text1 and text2.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Session session = mSessions.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(session.mConversation.title());
        ((TextView) convertView.findViewById(android.R.id.text2))
                .setText(DateUtil.formatRimetShowTime(mContext, session.createdAt(), false));
        return convertView;
    }
}
