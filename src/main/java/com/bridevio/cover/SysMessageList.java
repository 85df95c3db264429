/*
 * Shows the logged-in user's system messages in a pull-to-refresh list. getSysMessage fetches them
 * with AppConfig.UID and AppConfig.Token and, on an HTTP 200 reply, replaces mDatas with one
 * DataContent per entry of params.sysmsg. DataAdapter renders mDatas and opens a message's url in
 * HtmlPage when its row is tapped. The same request runs on start, on pull-down and on pull-up, so
 * both gestures reload the whole list rather than appending a page. mDatas is shared by the
 * request callback and the adapter, and changes to it are followed by notifyDataSetChanged.
 */
package com.bridevio.cover;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.bridevio.cover.model.DataContent;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.refresh.PullToRefreshBase;
import com.bravirel.assembly.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SysMessageList extends BaseActivity {



    ImageButton back;
    RelativeLayout mNoneShangHu;

    PullToRefreshListView mInfoList;
    private ListView mnews_listview;
    /**
     * Rows shown by the adapter; filled only by getSysMessage, each entry holding one sysmsg JSON
     * object with type 1.
     */
    List<DataContent> mDatas ;

    DataAdapter mAdapter ;

    @Override
    int getLayoutId() {
        return R.layout.activity_sys_message;
    }

    @Override
    void initView() {
        mDatas = new ArrayList<>();
        mAdapter = new DataAdapter();
        mNoneShangHu = (RelativeLayout)findViewById(R.id.none_shanghu);
        back = (ImageButton)findViewById(R.id.btn_i_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mInfoList = (PullToRefreshListView) findViewById(R.id.list_shanghu);
        // The dividers use this same colour at a height of 1, so rows look separated by a thin
        // strip of the list background.
        mInfoList.setBackgroundColor(0xfff0f3f8);
        // Pull-up is enabled while scroll-load is off, so loading needs an explicit pull; it
        // triggers the same full reload as pull-down.
        mInfoList.setPullLoadEnabled(true);
        mInfoList.setPullRefreshEnabled(true);
        mInfoList.setScrollLoadEnabled(false);
        mnews_listview = mInfoList.getRefreshableView();
        mnews_listview.setVerticalScrollBarEnabled(false);
        mnews_listview.setHorizontalScrollBarEnabled(false);
        mnews_listview.setAdapter(mAdapter);
        mnews_listview.setDivider(new ColorDrawable(0xfff0f3f8));
        mnews_listview.setDividerHeight(1);
        // The label is set once at start and again after every successful reply; a failed request
        // leaves the older time showing.
        mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));

        mInfoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getSysMessage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getSysMessage();
            }
        });

        // Initial load, run after the adapter is attached so the first reply can notify it.
        getSysMessage();
    }
    /**
     * Binds each entry of mDatas to a msg_sys_item view; getCount follows mDatas directly, so the
     * adapter must be notified whenever mDatas changes.
     */
    class  DataAdapter extends BaseAdapter {

        class ViewHolder {
            TextView content;
            TextView title;
            TextView time;
            ImageView bill;
            LinearLayout lic;
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles convertView through the ViewHolder kept in its tag, so findViewById runs only
         * when a row view is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            DataContent item = mDatas.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.msg_sys_item, null);
                holder = new ViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.tx_msg);
                holder.lic = (LinearLayout)convertView.findViewById(R.id.lic);
                holder.title = (TextView)convertView.findViewById(R.id.tx_title);
                holder.time = (TextView)convertView.findViewById(R.id.tx_time);
                holder.bill = (ImageView) convertView.findViewById(R.id.bill);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.content.setText(item.data.optString("summary"));
            holder.title.setText(item.data.optString("title"));

            // send_time is read as seconds and multiplied by 1000 to get milliseconds, e.g.
            // 1500000000 becomes 1500000000000; a missing value gives 0.
            String times = DateUtil.formatRimetShowTime(parent.getContext(), item.data.optLong("send_time")*1000, false);
            holder.time.setText(times);

            String pic = item.data.optString("pic");
            // An empty pic string is turned into null so Picasso shows only the placeholder rather
            // than trying to load an empty path.
            Picasso.with(parent.getContext()).load(pic.isEmpty() ? null : pic)
                    .placeholder(R.drawable.icon_default_message).into(holder.bill);

            // The click handler reads the row back from this tag; since the tag and listener are
            // reset on every bind, a recycled view opens the row it currently shows.
            holder.lic.setTag(position);

            holder.lic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  int ps = (int)v.getTag();
                    Intent intent = new Intent(SysMessageList.this, HtmlPage.class);
                    intent.putExtra("link",mDatas.get(ps).data.optString("url"));
                    startActivity(intent);
                }
            });
            return convertView;
        }

    }
    /**
     * Sends uid and token with a GET. Both refresh indicators are stopped on any reply, success or
     * failure, because either gesture may have started the request.
     */
    private void getSysMessage(){
        RequestParams params = new RequestParams();
        params.put("uid",AppConfig.UID);
        params.put("token",AppConfig.Token);
        HttpClientUtils.get(ApiConfig.GET_SYSTEM_MESSAGE, params, new AsyncHttpResponseHandler(){
            @Override
            public void onFailure(Throwable throwable, String content) {
                super.onFailure(throwable, content);
                mInfoList.onPullDownRefreshComplete();
                mInfoList.onPullUpRefreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                Log.i("test", " sys  onSuccess:" + content);
                mInfoList.setLastUpdatedLabel(DateUtil.getDate(System.currentTimeMillis()));
                mInfoList.onPullDownRefreshComplete();
                mInfoList.onPullUpRefreshComplete();
                if (statusCode == 200) {
                    Log.i("test", content);
                    try {
                        // Cleared for every 200 reply, before resp is checked. The adapter is
                        // notified at once so the list matches the cleared rows.
                        mDatas.clear();
                        mAdapter.notifyDataSetChanged();
                        JSONObject obj = new JSONObject(content);

                        String rtsp = obj.optString("resp");

                        // When resp is not the success value the list stays empty, since it was
                        // cleared above.
                        if (rtsp.equals(ApiConfig.ONSUCESS)) {
                            JSONObject param = obj.getJSONObject("params");
                            JSONArray sysmsg = param.getJSONArray("sysmsg");

                            // A missing params or sysmsg key throws from getJSONObject or
                            // getJSONArray and lands in the catch, which still notifies the
                            // adapter of the cleared list.
                            for(int i =0;i<sysmsg.length();i++){
                                DataContent dataContent = new DataContent();
                                dataContent.data = sysmsg.getJSONObject(i);
                                dataContent.type = 1;
                                mDatas.add(dataContent);
                            }
                            // Notified again after the loop, so the new rows are shown.
                            mAdapter.notifyDataSetChanged();

                            int lens = mDatas.size();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Shows the list as it stands after a parse failure, including any rows
                        // added before the failing entry.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }
}
