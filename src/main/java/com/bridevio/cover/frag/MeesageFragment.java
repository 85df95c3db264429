/*
 * Builds a message screen whose list starts with two header rows, one showing the latest push
 * reminder and one the latest system message, followed by one row per chat session. onResume and
 * pull-down refresh both empty the shared mDatas list, fire two HTTP requests that fill the header
 * texts, and ask the session service for every session, which arrives asynchronously and is
 * appended to mDatas. ShanghuAdapter renders each session row from its conversation's latest
 * message and fills titles for some conversations through a user lookup. Tapping a row opens
 * MessageActivity, tapping a header opens its full list, and long-pressing a row offers to delete
 * that conversation.
 */
package com.bridevio.cover.frag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.demo.imkit.business.SessionServiceFacade;
import com.alibaba.wukong.demo.imkit.session.controller.SessionAdapter;
import com.alibaba.wukong.demo.imkit.session.model.Session;
import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.utils.Utils;
import com.bridevio.cover.MessageActivity;
import com.bridevio.cover.PushMessageList;
import com.bridevio.cover.R;
import com.bridevio.cover.SysMessageList;
import com.bridevio.cover.model.DataContent;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.refresh.PullToRefreshBase;
import com.bravirel.assembly.refresh.PullToRefreshListView;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.IsOkDialog;
import com.bravirel.assembly.views.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MeesageFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Wrapper around mnews_listview; refresh callbacks arrive through it while rows are added to
	 * the inner ListView.
	 */
	PullToRefreshListView mInfoList;
	private ListView mnews_listview;
	RelativeLayout mNoneShangHu;
	ShanghuAdapter mAdapter;
	FrameLayout mContainer;
	/**
	 * Rows backing ShanghuAdapter; every path that reloads sessions clears it first, because
	 * getUmessage only appends.
	 */
	List<DataContent> mDatas;
	private SessionAdapter mSessionAdapter;
	SessionServiceFacade mService = new SessionServiceFacade();
	RelativeLayout mRlSys, mRlPush;
	LoadingDialog mDialog = null;
	/**
	 * Header views inflated once and added to the list, so adapter positions are offset by the
	 * header count.
	 */
	private View mSysViw, mPushView;
	private TextView mSysMsTime, mPushMsTime, mSysContent, mPushContent;
	IsOkDialog mIsOk;
	private int mPosition;
	UserService mUserService = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView is kept across calls, so the views, adapters and listeners are built only on the
		// first call and reused when the fragment's view is recreated.
		if (mView == null) {
			mSessionAdapter = new SessionAdapter(getActivity());
			initView(inflater, container);
			mUserService = IMEngine.getIMService(UserService.class);
		}
		return mView;
	}

	/**
	 * Runs on confirm: removes the conversation at position, then empties mDatas and reloads all
	 * sessions instead of deleting one row, so indices stay aligned with the service's current
	 * list.
	 */
	protected void dialog(String info, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(info);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDatas.get(position).session.mConversation.remove();
				mDatas.clear();
				mAdapter.notifyDataSetChanged();
				getUmessage();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Renders mDatas rows; getItem and getItemId return placeholders, so click handlers index
	 * mDatas directly.
	 */
	class ShanghuAdapter extends BaseAdapter {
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused, so every field written below must be reset on each call or it shows
			// the previous row's data.
			DataContent item = mDatas.get(position);
			Log.i("test", "getView:" + position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_message, null);
				holder.bill = (CircularImageView) convertView
						.findViewById(R.id.img_icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.times = (TextView) convertView.findViewById(R.id.times);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// getUmessage sets isUmessage on each row it adds, so session rows always take this
			// branch.
			if (item.isUmessage) {
				Session citem = item.session;
				Message lastmessage = citem.mConversation.latestMessage();
				@SuppressWarnings("unused")
				int i = citem.mConversation.unreadMessageCount();
				// Cleared first so a recycled row shows nothing when the conversation has no
				// latest message.
				holder.content.setText("");
				if (lastmessage != null) {
					// Message types 3 and 2 get fixed labels; any other type shows the fixed label
					// unless its content parses as JSON, in which case its txt field replaces it.
					if (lastmessage.messageContent().type() == 3) {
						holder.content.setText("语音消息");

					} else if (lastmessage.messageContent().type() == 2) {
						holder.content.setText("图片消息");
					} else {
						holder.content.setText("图片消息");
						try {
							JSONObject obj = new JSONObject(lastmessage
									.messageContent().toString());
							holder.content.setText(obj.optString("txt"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i("test", "TEXT:" + position);
					}
				}

				// conversation type 2 shows its own title and icon; others look up the peer user
				if (citem.mConversation.type() == 2) {
					// Clearing the tag makes any refreshTitle callback still pending for this
					// recycled holder fail its tag check and leave the title alone.
					holder.title.setTag(null);
					holder.title.setText(citem.mConversation.title());
					Picasso.with(getActivity())
							.load(TextUtils.isEmpty(citem.mConversation.icon()) ? null : citem.mConversation.icon())
							.placeholder(R.drawable.message_03).into(holder.bill);
				} else {
					// For these conversations the title is parsed as a user id and the row is
					// filled once the user lookup returns.
					refreshTitle(holder, Utils.toLong(citem.mConversation
							.title()));

				}
				String times = DateUtil.formatRimetShowTime(getActivity(),
						citem.createdAt(), false);
				holder.times.setText(times);

			}

			return convertView;
		}

		/**
		 * Fills the row asynchronously. The callback writes into the holder passed, after getView
		 * has returned, only while that holder is still bound to this lookup.
		 */
		protected void refreshTitle(final ViewHolder viewHolder, long id) {
			final Object tag = Long.valueOf(id);
			viewHolder.title.setTag(tag);
			mUserService.getUser(new Callback<User>() {

				@Override
				public void onException(String code, String reason) {
					Log.e("SingleSession", "Get user error.code=" + code
							+ " reason=" + reason);
				}

				@Override
				public void onProgress(User user, int progress) {
				}

				@Override
				public void onSuccess(User user) {
					// Reference comparison with the exact object set above: if the holder was
					// rebound to another row meanwhile, its tag is a different object or null and
					// the reply is dropped.
					if (viewHolder.title.getTag() != tag) {
						return;
					}
					if (TextUtils.isEmpty(user.nickname())) {
						viewHolder.title.setText("");
					} else {
						viewHolder.title.setText(user.nickname());
					}
					Log.i("test", "user.avatar:" + user.avatar());
					// Avatars containing http are loaded as given; others are treated as paths,
					// e.g. "/a.png" becomes ApiConfig.BASE_URL + "/a.png".
					String s = user.avatar().contains("http") ? user.avatar()
							: ApiConfig.BASE_URL + user.avatar();
					Picasso.with(getActivity()).load(s)
							.placeholder(R.drawable.icon_default)
							.into(viewHolder.bill);
				}

			}, id);
		}

		class ViewHolder {
			CircularImageView bill;
			TextView title;
			TextView content;
			TextView times;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptied before the reloads so appended sessions do not duplicate rows from the previous
		// visit.
		mDatas.clear();
		mAdapter.notifyDataSetChanged();
		getSysMessage();
		getRemindMessage();
		getUmessage();
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {
		mIsOk = new IsOkDialog(getActivity(), new IsOkDialog.OnIsOkListener() {

			@Override
			public void onCancel() {
				mIsOk.dismiss();

			}

			@Override
			public void isOk() {
			}
		});
		mSysViw = inflater.inflate(R.layout.view_sysmessage, null);
		mPushView = inflater.inflate(R.layout.view_pushmessage, null);
		// Must exist before the adapter is set, since getCount reads it.
		mDatas = new ArrayList<DataContent>();
		mView = inflater.inflate(R.layout.fragment_message, container, false);
		mAdapter = new ShanghuAdapter();
		mSysContent = (TextView) mSysViw.findViewById(R.id.sys_content);
		mRlSys = (RelativeLayout) mSysViw.findViewById(R.id.rl_sys);
		mRlSys.setOnClickListener(this);
		mRlPush = (RelativeLayout) mPushView.findViewById(R.id.rl_push);
		mRlPush.setOnClickListener(this);
		mSysMsTime = (TextView) mSysViw.findViewById(R.id.sys_times);
		mPushContent = (TextView) mPushView.findViewById(R.id.push_content);
		mDialog = new LoadingDialog(getActivity());
		mPushMsTime = (TextView) mPushView.findViewById(R.id.push_times);
		mNoneShangHu = (RelativeLayout) mView.findViewById(R.id.none_shanghu);
		mInfoList = (PullToRefreshListView) mView
				.findViewById(R.id.list_shanghu);
		mInfoList.setBackgroundColor(Color.WHITE);
		mInfoList.setPullLoadEnabled(true);
		mInfoList.setPullRefreshEnabled(true);
		mInfoList.setScrollLoadEnabled(false);
		mnews_listview = mInfoList.getRefreshableView();
		mnews_listview.setVerticalScrollBarEnabled(false);
		mnews_listview.setHorizontalScrollBarEnabled(false);
		mnews_listview.setAdapter(mAdapter);
		mnews_listview.setDivider(new ColorDrawable(0xfffcfcfc));
		mnews_listview.setDividerHeight(dp2px(1f));
		// Push header is added first and system header second, so getHeaderViewsCount is 2 and
		// list position 2 is mDatas index 0.
		mnews_listview.addHeaderView(mPushView);
		mnews_listview.addHeaderView(mSysViw);

		mInfoList.setLastUpdatedLabel(DateUtil.getDate(System
				.currentTimeMillis()));
		mInfoList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Same reload sequence as onResume; the requests are asynchronous, so rows
						// and header texts arrive after this method returns.
						mDatas.clear();
						mAdapter.notifyDataSetChanged();
						getSysMessage();
						getRemindMessage();
						getUmessage();

						// Both indicators are closed right away rather than when the requests
						// finish.
						mInfoList.onPullDownRefreshComplete();
						mInfoList.onPullUpRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up loads nothing; it only closes the indicator.
						mInfoList.onPullUpRefreshComplete();
					}
				});
		mnews_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("test", "setOnItemClickListener");
				// Converts list position to an mDatas index by removing the two header rows, e.g.
				// position 3 becomes index 1.
				position = position - mnews_listview.getHeaderViewsCount();
				DataContent item = mDatas.get(position);
				Intent intent = new Intent(getActivity(), MessageActivity.class);
				// Non-session rows pass the id and type fields from their JSON data as strings;
				// session rows pass the conversation object under cid with isms set.
				if (!item.isUmessage) {

					intent.putExtra("id", "" + item.data.optString("id"));
					intent.putExtra("type", "" + item.data.optString("type"));

				} else {
					intent.putExtra("isms", true);
					intent.putExtra("cid", item.session.mConversation);
				}
				getActivity().startActivity(intent);
			}
		});

		mnews_listview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Same header offset as item clicks, so the dialog receives an mDatas
						// index.
						dialog("确认删除该条消息吗？", position
								- mnews_listview.getHeaderViewsCount());
						// Returning true consumes the long press so no item click follows.
						return true;
					}
				});
		// Leaves mSessionAdapter attached until the first session list arrives; getUmessage's
		// success handler puts mAdapter back on the list.
		mnews_listview.setAdapter(mSessionAdapter);
	}

	private void show() {

	}

	private void getUmessage() {
		// Integer.MAX_VALUE is passed as the count, so no limit is placed on how many sessions are
		// listed.
		mService.listSessions(Integer.MAX_VALUE, new Callback<List<Session>>() {

			@Override
			public void onException(String code, String reason) {
			}

			@Override
			public void onProgress(List<Session> sessions, int progress) {
			}

			@Override
			public void onSuccess(List<Session> sessions) {
				Log.i("test", "Session:" + sessions.size());
				// Reattaches mAdapter, replacing the adapter set at the end of initView, before
				// new rows are added.
				mnews_listview.setAdapter(mAdapter);
				mInfoList.setLastUpdatedLabel(DateUtil.getDate(System
						.currentTimeMillis()));
				// Appends without clearing; callers clear mDatas before calling this.
				for (int i = 0; i < sessions.size(); i++) {
					DataContent item = new DataContent();
					item.session = sessions.get(i);
					item.isUmessage = true;
					mDatas.add(item);
				}
				// One notify after the loop redraws all appended rows at once.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Converts density-independent pixels to whole pixels, truncating; 1dp at density 2.0 gives 2.
	 */
	private int dp2px(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Fills the system header from the last entry of params.sysmsg, or blanks it when the array is
	 * empty; a non-200 status or a resp other than ApiConfig.ONSUCESS leaves the header as it was.
	 */
	private void getSysMessage() {
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		HttpClientUtils.get(ApiConfig.GET_SYSTEM_MESSAGE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", " sys  onSuccess:" + content);

						if (statusCode == 200) {
							Log.i("test", content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									JSONArray sysmsg = obj.getJSONObject(
											"params").getJSONArray("sysmsg");
									if (sysmsg.length() > 0) {
										mSysContent
												.setText(sysmsg
														.getJSONObject(
																sysmsg.length() - 1)
														.optString("summary"));
										// send_time is multiplied by 1000 before formatting, e.g.
										// 1500000000 becomes 1500000000000.
										String times = DateUtil
												.formatRimetShowTime(
														getActivity(),
														sysmsg.getJSONObject(
																sysmsg.length() - 1)
																.optLong(
																		"send_time") * 1000,
														false);
										mSysMsTime.setText(times);
									} else {
										mSysMsTime.setText("");
										mSysContent.setText("");
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});
	}

	/**
	 * Mirrors getSysMessage for the push header, reading params.remmsg and its content field, and
	 * also sends client=android.
	 */
	private void getRemindMessage() {
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		params.put("client", "android");
		HttpClientUtils.get(ApiConfig.GET_REMINE_MESSAGE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", " rmine  onSuccess:" + content);

						if (statusCode == 200) {
							Log.i("test", content);
							try {
								JSONObject obj = new JSONObject(content);
								String rtsp = obj.optString("resp");
								if (rtsp.equals(ApiConfig.ONSUCESS)) {
									JSONArray sysmsg = obj.getJSONObject(
											"params").getJSONArray("remmsg");
									// Uses the array's last element, the same choice as the system
									// header.
									if (sysmsg.length() > 0) {
										mPushContent
												.setText(sysmsg
														.getJSONObject(
																sysmsg.length() - 1)
														.optString("content"));
										String times = DateUtil
												.formatRimetShowTime(
														getActivity(),
														sysmsg.getJSONObject(
																sysmsg.length() - 1)
																.optLong(
																		"send_time") * 1000,
														false);
										mPushMsTime.setText(times);

									} else {
										mPushMsTime.setText("");
										mPushContent.setText("");
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Picks the list screen by which header row was tapped.
		switch (v.getId()) {
		case R.id.rl_push:
			intent.setClass(getActivity(), PushMessageList.class);
			break;
		case R.id.rl_sys:
			intent.setClass(getActivity(), SysMessageList.class);
			break;
		default:
			break;
		}

		// Started after the switch, whatever id the click came from.
		startActivity(intent);
	}
}
