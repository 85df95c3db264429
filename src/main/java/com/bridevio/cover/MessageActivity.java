/*
 * Shows a message screen in one of two modes, chosen by the boolean intent extra "isms". When it
 * is false, an HTTP request fetches a "detail" JSON array for the given id, and the list shows
 * those items read-only. When it is true, the list shows an IM conversation: a window of its
 * messages loaded from the IM engine, live additions from a MessageListener, and sending of text,
 * gallery or camera images, and held-button voice recordings. One adapter serves both modes and
 * prefers mDatas whenever it is non-null, otherwise it uses mMessageList. The listener is
 * registered in initView and removed in onDestroy, through the mMessageListener field that both
 * use.
 */
package com.bridevio.cover;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.wukong.Callback;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.demo.DemoApplication;
import com.alibaba.wukong.demo.imkit.base.MessageSender;
import com.alibaba.wukong.demo.imkit.base.impl.MessageSenderImpl;
import com.alibaba.wukong.demo.imkit.chat.controller.ChatWindowManager;
import com.alibaba.wukong.demo.imkit.widget.DateUtil;
import com.alibaba.wukong.demo.util.AndTools;
import com.alibaba.wukong.im.Conversation;
import com.alibaba.wukong.im.IMEngine;
import com.alibaba.wukong.im.Message;
import com.alibaba.wukong.im.MessageBuilder;
import com.alibaba.wukong.im.MessageContent;
import com.alibaba.wukong.im.MessageListener;
import com.alibaba.wukong.im.MessageService;
import com.alibaba.wukong.im.User;
import com.alibaba.wukong.im.UserService;
import com.alibaba.wukong.im.utils.Utils;
import com.bridevio.cover.util.ApiConfig;
import com.bridevio.cover.util.AppConfig;
import com.bridevio.cover.util.UPlayer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.bravirel.assembly.httpc.HttpClientUtils;
import com.bravirel.assembly.util.PikerPhotoUtils;
import com.bravirel.assembly.util.StringUtils;
import com.bravirel.assembly.views.CircularImageView;
import com.bravirel.assembly.views.XRefreashListView;
import com.bravirel.publish.views.PopupWindowFactory;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.AfinalLoaderBmUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the picture button and the send button, dispatching on the
 * view id in onClick.
 */
public class MessageActivity extends BaseActivity implements OnClickListener {
	XRefreashListView mInfoList;
	ImageButton mBack;
	LinearLayout bottom;
	EditText mInputMessage;
	TextView btn_i_f, mSendMessage;
	/**
	 * Server-side message id read from the intent in non-IM mode and sent as the "id" request
	 * parameter by getMessage.
	 */
	private String id = null;
	/**
	 * Intent extra for non-IM mode: "1" and "2" each set a fixed title and hide the input bar; any
	 * other value keeps the layout's defaults.
	 */
	String type;
	ImageView mSendImage,mSendAudio;
	/**
	 * Detail items from getMessage; once non-null, getCount and getView use it instead of
	 * mMessageList.
	 */
	JSONArray mDatas;
	PopupWindowFactory mFactory;
	UPlayer mPlayer = null;
	String filepath;
	/**
	 * Mode switch from the "isms" extra: true means IM conversation, false means server message
	 * details.
	 */
	boolean mIsms;
	/**
	 * Set only in IM mode; it stays null otherwise, which onAdded and the pull-to-refresh handler
	 * check before touching it.
	 */
	Conversation mConversation;
	List<Message> mMessageList;
	/**
	 * Open id of the logged-in account; buildData compares it with each message's senderId to pick
	 * the own-side or the other-side row.
	 */
	long selfid = 0L;
	UserService mUserService = null;
	int flag = 0;
	private MessageSender mMessageSender;
	/**
	 * Set by the long press that starts a recording and cleared on release, so endAudioSend is
	 * called only after a recording was begun.
	 */
	private boolean mIsRecording = false;
	/**
	 * Static, so it is shared by every instance of the activity and reassigned each time initView
	 * runs.
	 */
	private static AudioMagician mAudioMagician;

	/**
	 * Static callback that ignores every play event except errors, which it reports with a toast
	 * built from the application instance rather than an activity.
	 */
	private static final OnPlayListener listener = new OnPlayListener() {
		@Override
		public void onPlayStateListener(String url, int state) {
			// No case labels, so every play state falls to default and is ignored.
			switch (state) {
				default:
					return;
			}
		}

		@Override
		public void onRequestStart(String url) {
		}

		@Override
		public void onRequestFinsh(String url, int code) {
		}

		@Override
		public void onProgressListener(String url, int pos, int duration) {
		}

		@Override
		public void onPlayErrorListener(String url, int code, String reason) {
			AndTools.showToast(DemoApplication.getInstance(),
					DemoApplication.getInstance().getString(R.string.audio_play_err));
		}
	};

	/**
	 * Builds all screen state. The adapter and mMessageList are created before the message
	 * listener is registered and before any load starts, because the callbacks of both write into
	 * them.
	 */
	@Override
	void initView() {
		mUserService = IMEngine.getIMService(UserService.class);
		mFactory = new PopupWindowFactory();
		mPlayer = new UPlayer("");
	
		mAudioMagician = (AudioMagician) Doraemon.getArtifact("AUDIO");
	
		mMessageSender = MessageSenderImpl.getInstance();
		mMessageSender.init(this);

		// Created here, before getMessage or getWuKongMessage can call notifyDataSetChanged or
		// setAdapter with it.
		adapter = new MsgAdapter();
		mMessageList = new ArrayList<Message>();
		selfid = AuthService.getInstance().latestAuthInfo().getOpenId();


		// The listener is stored in a field as it is created so onDestroy can unregister the same
		// instance.
		IMEngine.getIMService(MessageService.class).addMessageListener(mMessageListener = new MessageListener() {
			@Override public void onAdded(List < Message > newMessages, DataType type) {//新增消息

				Log.i("test", "addMessageListener:" + newMessages.size());
				// Non-IM mode has no conversation, so live messages are ignored entirely.
				if (mConversation == null) return;
				for (Message msg : newMessages) {
					Log.i("test", "newcid:" + msg.conversation().conversationId());
					Log.i("test", "ncccccid:" + mConversation.conversationId());
					// Only messages whose conversation id matches the open conversation are
					// appended; messages for other chats are skipped, though the list is still
					// refreshed and scrolled.
					if (msg.conversation().conversationId().equals(mConversation.conversationId())) {
						Log.i("test", "add++" + newMessages.size());
						mMessageList.add(msg);
					}
				}
				adapter.notifyDataSetChanged();
				mInfoList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				scrollToBottom();
			}

			@Override public void onRemoved(List < Message > removedMessages) {//删除消息
			}

			@Override public void onChanged(List < Message > changedMessages) {//修改消息

			}
		});
		mSendImage = (ImageView) findViewById(R.id.btn_sendPic);
		mSendAudio=(ImageView)findViewById(R.id.btn_sendaudio);
		mInputMessage = (EditText) findViewById(R.id.input_message);
		// Any editor action, whatever its id, sends the current text; returning true consumes the
		// action.
		mInputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				String message = mInputMessage.getText().toString();
				// The field is cleared before sending, so the text is already gone if the send
				// fails; the list itself is not updated here.
				mInputMessage.setText("");
				senTextMessage(message);
				return true;
			}
		});


		mMessageSender = MessageSenderImpl.getInstance();
		mSendMessage = (TextView) findViewById(R.id.btn_sends);
		mSendMessage.setOnClickListener(this);
		// The send button starts hidden, so text is sent through the keyboard's editor action
		// handled above.
		mSendMessage.setVisibility( View.GONE);
		mSendImage.setOnClickListener(this);

		mIsms = getIntent().getBooleanExtra("isms", false);
		mBack = (ImageButton) findViewById(R.id.btn_i_back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_i_f = (TextView) findViewById(R.id.btn_i_f);
		bottom = (LinearLayout) findViewById(R.id.bottom);

		if (!mIsms) {
			id = getIntent().getStringExtra("id");
			type = getIntent().getStringExtra("type");
			// Both known types hide the bottom input bar, making this mode read-only.
			if (type.equals("1")) {
				btn_i_f.setText("系统消息");
				bottom.setVisibility(View.GONE);
			} else if (type.equals("2")) {
				btn_i_f.setText("提醒消息");
				bottom.setVisibility(View.GONE);
			}

			getMessage();
		} else {
			// The conversation travels as a Serializable extra under the key "cid".
			mConversation = (Conversation) getIntent().getSerializableExtra("cid");
			// Registers the open conversation id with ChatWindowManager.
			ChatWindowManager.getInstance().setCurrentChatCid(mConversation.conversationId());
			// Type 2 shows the conversation title as is; any other type treats the title as a user
			// id, converts it with Utils.toLong, and shows that user's nickname, or an empty title
			// when the nickname is empty.
			if (mConversation.type() == 2) {
				btn_i_f.setText(mConversation.title());
			} else {
				mUserService.getUser(new Callback<User>() {
					@Override
					public void onSuccess(User u) {
						if (TextUtils.isEmpty(u.nickname())) {
							btn_i_f.setText("");
						} else {
							btn_i_f.setText(u.nickname());
						}

					}

					@Override
					public void onException(String code, String reason) {
						Log.e("SingleSession", "Get user error.code=" + code + " reason=" + reason);
					}

					@Override
					public void onProgress(User data, int progress) {

					}
				}, Long.valueOf(Utils.toLong(mConversation.title())));
			}
			// A null cursor makes getWuKongMessage start from the conversation's latest message.
			getWuKongMessage(null);
			// Voice input is wired only in IM mode, where a conversation exists to send to.
			initVoiceBtnListener();
		}
		mInfoList = (XRefreashListView) findViewById(R.id.info_list);

		mInfoList.setAdapter(adapter);
		// Only pull-to-refresh is enabled; loading older pages is switched off.
		mInfoList.setPullLoadEnable(false);
		mInfoList.setXListViewListener(new XRefreashListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Refresh reloads the whole window ending at the latest message rather than
				// fetching older ones. stopRefresh runs at once, before that asynchronous load
				// returns.
				if (mConversation != null) {
					getWuKongMessage(null);
				}
				mInfoList.stopRefresh();

			}

			@Override
			public void onLoadMore() {

			}
		});

	}

	private MessageListener mMessageListener;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IMEngine.getIMService(MessageService.class).removeMessageListener(mMessageListener);
	}

	/**
	 * A long press starts a recording that MessageSender sends to mConversation; releasing,
	 * cancelling or moving outside the button ends it.
	 */
	private void initVoiceBtnListener() {
		mSendAudio.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mIsRecording = true;
				Toast.makeText(MessageActivity.this,R.string.start_recording,Toast.LENGTH_SHORT).show();
				mMessageSender.benginAudioRecordAndSend(mConversation);
				return true;
			}
		});
		mSendAudio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						if(mIsRecording){
							mIsRecording = false;
							mMessageSender.endAudioSend();

						}
						break;
				}
				// Returning false leaves the event to the view's own handling, which long-press
				// detection depends on.
				return false;
			}
		});
	}

	/**
	 * Loads up to 100 messages before the cursor, or before the latest message when the cursor is
	 * null. The result replaces mMessageList, and the latest message is appended after it.
	 * Example: three earlier messages plus the latest give a list of four, and the view scrolls to
	 * index 3.
	 */
	private void getWuKongMessage(Message cursorMessage) {
		if (cursorMessage == null) {
			cursorMessage = mConversation.latestMessage();
		}
		int countBefore = 100;
		mConversation.listPreviousMessages(cursorMessage, countBefore, new Callback<List<Message>>() {
			@Override
			public void onSuccess(List<Message> messages) {
				// Clears and refills the list, so each call replaces the displayed window instead
				// of appending to it.
				mMessageList.clear();
				mMessageList.addAll(messages);
				Message msg=mConversation.latestMessage();
				// The newest message is appended after the fetched ones so that it ends the list;
				// a conversation with no latest message adds nothing.
				if(msg!=null){
					mMessageList.add(mConversation.latestMessage());
				}
				adapter.notifyDataSetChanged();
				Log.i("test", "tttt:" + messages.size());
				mInfoList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				for(int i=0; i<mMessageList.size(); i++){
					Log.i("test", "message type:" + mMessageList.get(i).messageContent().type());
				}

				scrollToBottom();
			}

			@Override
			public void onException(String code, String reason) {
				Log.e("TAG", "code=" + code + " reason=" + reason);
			}

			@Override
			public void onProgress(List<Message> data, int progress) {
			}
		});
	}


	private void scrollToBottom() {

		// Selects the last row, the newest message, since the list is kept in oldest-to-newest
		// order.
		mInfoList.setSelection(mMessageList.size() - 1);

	}

	/**
	 * Sends the text to mConversation and does nothing when StringUtils.isStringDataNull reports
	 * it as empty data. Success only logs and enables auto-scroll; mMessageList is not changed
	 * here.
	 */
	private void senTextMessage(String meesage) {
		if (!StringUtils.isStringDataNull(meesage)) {

			Message message = IMEngine.getIMService(MessageBuilder.class).buildTextMessage(meesage);
			message.sendTo(mConversation, new Callback<Message>() {
				@Override
				public void onSuccess(Message message) {
					Log.i("TAG", "send id:" + message.senderId());
					MessageContent msgContent = message.messageContent();
					Log.i("TAG", "消息内容：" + msgContent.toString());
					mInfoList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}

				@Override
				public void onException(String code, String reason) {
					Log.e("TAG", "code=" + code + " reason=" + reason);
				}

				@Override
				public void onProgress(Message message, int progress) {
				}
			});
		}

	}

	/**
	 * Requests the message details with uid, token and id. Only a 200 status whose JSON "resp"
	 * equals ApiConfig.ONSUCESS stores params.detail in mDatas. Failures only reach the
	 * superclass, and parse errors are printed, leaving the list as it was.
	 */
	private void getMessage() {
		RequestParams params = new RequestParams();
		params.put("uid", AppConfig.UID);
		params.put("token", AppConfig.Token);
		params.put("id", id);
		HttpClientUtils.get(ApiConfig.GET_MESSAGE_DETAILS, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}

					//返回成功时回调
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Log.i("test", " MSG " + " DETAILS " + " onSuccess:" + content);
						if (statusCode == 200) {
							Log.i("test", content);
							try {

								JSONObject obj = new JSONObject(content);
								String resp = obj.optString("resp");
								if (resp.equals(ApiConfig.ONSUCESS)) {

									JSONObject params = obj.getJSONObject("params");
									mDatas = params.getJSONArray("detail");
									// Setting the adapter again makes the list rebuild its rows,
									// now from mDatas.
									mInfoList.setAdapter(adapter);

								}

							} catch (Exception e) {

								e.printStackTrace();
							}

						}
					}
				});

	}

	@Override
	int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_sendPic:
				// Recreated only if missing, so the chooser never runs on a null factory.
				if (mFactory == null) {
					mFactory = new PopupWindowFactory();
				}
				mFactory.showPhotoPiker(this,
						new PopupWindowFactory.onPhotoPickerListener() {

							@Override
							public void onChoose() {
								// The chosen image comes back through onActivityResult.
								PikerPhotoUtils
										.goChoosePhoto(MessageActivity.this);
								mFactory.dismissPhotoPiker();

							}

							@Override
							public void onCamere() {
								// The camera output path is kept in filepath, because
								// onActivityResult falls back to it when no path can be read from
								// the result intent.
								filepath = PikerPhotoUtils.getSysCamera(
										MessageActivity.this, "driverph");
								mFactory.dismissPhotoPiker();

							}
						});

				break;
			case R.id.btn_sends:
				String message = mInputMessage.getText().toString();
				mInputMessage.setText("");
				senTextMessage(message);
				break;
		}
	}

	MsgAdapter adapter = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);


		Log.i("test", "onActivityResult");

		if (resultCode == RESULT_OK) {


			String path;
			try {
				path = PikerPhotoUtils.getPath(this, data.getData());
			} catch (Exception e) {
				path = filepath;
			}
			if (path != null) {
				if (mMessageSender != null) {
					mMessageSender.sendAlbumImage(path, mConversation, true);
				}
				Log.i("test", "path:" + path);

			}

		}
	}

	/**
	 * Renders either the detail JSON items or the IM messages into the msg_item layout, which
	 * holds an own-side row and an other-side row; each bind shows one and hides the other.
	 */
	class MsgAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(MessageActivity.this);

		Context mContext;

		public MsgAdapter() {
		}

		@Override
		public int getCount() {
			// mDatas takes precedence: once it is set, its length is the count even if
			// mMessageList has entries.
			return mDatas == null ? mMessageList.size() : mDatas.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; getView and the click handlers read mDatas or mMessageList directly
			// by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the views of one inflated row. Fields ending in My belong to the own-side row,
		 * the rest to the other-side row.
		 */
		class ViewHolder {

			CircularImageView ivHeadMy, ivHead;
			TextView tvName, tvTime, tvMsg, tvNameMy, tvTimeMy, tvMsgMy,
					tv_isread;

			LinearLayout lly, llyMy;
			ImageView tv_msg_icon_my, tv_msg_icon_in;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			JSONObject item = null;
			try {
				if (mDatas != null) {

					item = mDatas.getJSONObject(position);

				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.msg_item, null);
				viewHolder = new ViewHolder();

				viewHolder.llyMy = (LinearLayout) convertView
						.findViewById(R.id.lly_my);
				viewHolder.tvTimeMy = (TextView) convertView
						.findViewById(R.id.tv_time_my);
				viewHolder.tvNameMy = (TextView) convertView
						.findViewById(R.id.tv_name_my);
				viewHolder.tvMsgMy = (TextView) convertView
						.findViewById(R.id.tv_msg_my);
				viewHolder.ivHeadMy = (CircularImageView) convertView
						.findViewById(R.id.img_icon);
				viewHolder.tv_msg_icon_my = (ImageView) convertView
						.findViewById(R.id.tv_msg_icon_my);

				viewHolder.lly = (LinearLayout) convertView
						.findViewById(R.id.lly);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				viewHolder.tv_isread = (TextView) convertView
						.findViewById(R.id.tv_isread);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				viewHolder.tvMsg = (TextView) convertView
						.findViewById(R.id.tv_msg);
				viewHolder.ivHead = (CircularImageView) convertView
						.findViewById(R.id.img_icon_for);
				viewHolder.tv_msg_icon_in = (ImageView) convertView
						.findViewById(R.id.tv_msg_icon_in);
				convertView.setTag(viewHolder);
			} else {

				viewHolder = (ViewHolder) convertView.getTag();

			}

			// Detail items are always shown as incoming: type 1 and type 2 pick fixed icons, and
			// other types leave whatever icon the reused row had.
			if (item != null) {
				viewHolder.tv_msg_icon_in
						.setVisibility(View.GONE);
				viewHolder.tvMsg.setVisibility(View.VISIBLE);

				viewHolder.lly.setVisibility(View.VISIBLE);

				viewHolder.tvTime.setText(StringUtils.getDateMMSS(item
						.optLong("send_time")));
				viewHolder.tvMsg.setText(item.optString("content"));

				viewHolder.llyMy.setVisibility(View.GONE);
				if (item.optInt("type") == 1) {

					viewHolder.ivHead.setImageResource(R.drawable.system_message_icon);

				} else if (item.optInt("type") == 2) {
					viewHolder.ivHead.setImageResource(R.drawable.msg_tx_icon);

				}

			}
			buildData(position, viewHolder);
			return convertView;
		}

		/**
		 * Tags the name view with the sender id before the asynchronous user lookup, and the
		 * callback drops its result if the tag has changed since. Example: a row asks for user
		 * 101, is recycled for user 202 before the reply, and the reply for 101 is discarded.
		 * Avatars containing "http" are used as is; others are prefixed with ApiConfig.BASE_URL.
		 */
		protected void refreshTitle(final ViewHolder viewHolder, final long findOpenId) {
			viewHolder.tvName.setTag(Long.valueOf(findOpenId));
			mUserService.getUser(new Callback<User>() {
				@Override
				public void onSuccess(User u) {
					if (!Long.valueOf(findOpenId).equals(viewHolder.tvName.getTag())) {
						return;
					}
					if (TextUtils.isEmpty(u.nickname())) {
						viewHolder.tvName.setText("");
					} else {
						viewHolder.tvName.setText(u.nickname());
					}
					String temp=u.avatar().contains("http")?u.avatar():ApiConfig.BASE_URL+u.avatar();
					Picasso.with(MessageActivity.this)
							.load(temp).placeholder(R.drawable.icon_default)
							.into(viewHolder.ivHead);
				}

				@Override
				public void onException(String code, String reason) {
					Log.e("SingleSession", "Get user error.code=" + code + " reason=" + reason);
				}

				@Override
				public void onProgress(User data, int progress) {

				}
			}, Long.valueOf(findOpenId));

		}

			/**
			 * Binds an IM message: when senderId equals selfid the own-side row is used and the
			 * read state is shown, otherwise the other-side row is used, the sender's profile is
			 * loaded, and the message is marked read. In both rows, text and audio show the text
			 * view, while images show the picture view instead.
			 */
			private void buildData(int position, ViewHolder vh) {
				if (mDatas == null) {
					Log.i("test", "position:" + position);
					Message msg=mMessageList.get(position);
					Log.i("test", "position:type" + msg.messageContent().type());
							if (selfid == msg.senderId()) {
							vh.llyMy.setVisibility(View.VISIBLE);

							String times = DateUtil.formatRimetShowTime(MessageActivity.this,
									msg.createdAt(), false);
							vh.tvTimeMy.setText(times);

							// An empty ApiConfig.icons becomes null, so only the placeholder is
							// shown.
							Picasso.with(MessageActivity.this).load(TextUtils.isEmpty(ApiConfig.icons) ? null : ApiConfig.icons)
									.placeholder(R.drawable.message_03).into(vh.ivHeadMy);
							// The status text reads read only when allReceiversRead is true,
							// otherwise unread.
							vh.tv_isread.setText(msg.allReceiversRead() ? "已读" : "未读");

								try {
									// content types: 1 text, 3 audio, 2 image
									if (1 == msg
											.messageContent().type()) {
										vh.tv_msg_icon_my.setVisibility(View.GONE);
										vh.tvMsgMy.setVisibility(View.VISIBLE);
										// Recycled rows may carry an audio click handler from an
										// earlier bind, so text rows clear it.
										vh.tvMsgMy.setOnClickListener(null);
										// The text is taken from the "txt" field of the content's
										// JSON string; a parse failure is caught below and leaves
										// the previous text in place.
										JSONObject obj = new JSONObject(msg
												.messageContent().toString());
										Log.i("test", "TEXT:" + position);
										vh.tvMsgMy.setText(obj.optString("txt"));
									} else if (3 == msg
											.messageContent().type()) {
										Log.i("test", "AUDIO:" + position);
										vh.tv_msg_icon_my.setVisibility(View.GONE);
										vh.tvMsgMy.setVisibility(View.VISIBLE);
										MessageContent.AudioContent messageContents = (MessageContent.AudioContent) msg
												.messageContent();
										vh.tvMsgMy
												.setText((getString(R.string.audio_duration,
														Long.valueOf(messageContents.duration() / 1000L)))+"语音");
										// The position is stored on the view so the click handler
										// looks up the message at click time rather than capturing
										// it.
										vh.tvMsgMy.setTag(position);
										vh.tvMsgMy
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														int ps = (Integer) v
																.getTag();
														Message msgs = mMessageList
																.get(ps);
														MessageContent.AudioContent messageContents = (MessageContent.AudioContent) msgs
																.messageContent();
														// The shared player is reset before each start, so
														// playing one clip stops any clip already playing.
														mPlayer.mPlayer
																.reset();
														mPlayer.start(messageContents
																.url());
													}
												});
									} else if (2 == msg
											.messageContent().type()) {
										Log.i("test", "IMAGE:" + position);
										MessageContent.ImageContent messageContent = (MessageContent.ImageContent) msg
												.messageContent();

										// Loads the image URL into the picture view with a default
										// drawable, and hides the text view.
										AfinalLoaderBmUtil.setImageBm(vh.tv_msg_icon_my,
												messageContent.url(),
												MessageActivity.this,R.drawable.icon_default_message);
										vh.tv_msg_icon_my
												.setVisibility(View.VISIBLE);
										vh.tvMsgMy.setVisibility(View.GONE);
									}
								} catch (JSONException e) {
									e.printStackTrace();
							}
							// The other-side row is hidden so a recycled view never shows both
							// rows.
							vh.lly.setVisibility(View.GONE);
						} else {
							vh.lly.setVisibility(View.VISIBLE);

							String times = DateUtil.formatRimetShowTime(MessageActivity.this,
									msg.createdAt(), false);
							vh.tvTime.setText(times);

							// Starts with the conversation icon, or the placeholder when it is
							// empty; refreshTitle then replaces it and the name with the sender's
							// avatar and nickname when the lookup succeeds.
							Picasso.with(MessageActivity.this)
									.load(TextUtils.isEmpty(mConversation.icon()) ? null : mConversation.icon()).placeholder(R.drawable.message_03)
									.into(vh.ivHead);
							refreshTitle(vh, msg.senderId());
							// Called on every bind of an incoming message, so a message is marked
							// read whenever its row is shown.
							msg.read();
								try {
									if (1 == msg
											.messageContent().type()) {
										vh.tv_msg_icon_in.setVisibility(View.GONE);
										vh.tvMsg.setVisibility(View.VISIBLE);
										JSONObject obj = new JSONObject(msg
												.messageContent().toString());
										vh.tvMsg.setText(obj
												.optString("txt"));
										// Cleared so a row reused from an audio message does not
										// keep that message's play handler.
										vh.tvMsg.setOnClickListener(null);
									} else if (3 == msg
											.messageContent().type()) {
										vh.tv_msg_icon_in.setVisibility(View.GONE);
										vh.tvMsg.setVisibility(View.VISIBLE);
										MessageContent.AudioContent messageContent = (MessageContent.AudioContent) msg
												.messageContent();
										vh.tvMsg.setText((getString(R.string.audio_duration,
												Long.valueOf(messageContent.duration() / 1000L)))+"语音");
										// The position is stored on the view for the click
										// handler, as on the own side.
										vh.tvMsg.setTag(position);
										vh.tvMsg
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														int ps = (Integer) v
																.getTag();
														Message msgs = mMessageList
																.get(ps);
														MessageContent.AudioContent messageContent = (MessageContent.AudioContent) msgs
																.messageContent();
														mPlayer.mPlayer
																.reset();
														mPlayer.start(messageContent
																.url());
													}
												});
									} else if (2 == msg
											.messageContent().type()) {
										MessageContent.ImageContent messageContent = (MessageContent.ImageContent) msg
												.messageContent();

										AfinalLoaderBmUtil.setImageBm(vh.tv_msg_icon_in,
												messageContent.url(),
												MessageActivity.this,R.drawable.icon_default_message);
										vh.tv_msg_icon_in
												.setVisibility(View.VISIBLE);
										vh.tvMsg.setVisibility(View.GONE);

									}
								} catch (JSONException e) {
									e.printStackTrace();
							}
							// The own-side row is hidden so only the incoming row is shown.
							vh.llyMy.setVisibility(View.GONE);
						}

			}
		}

	}
}
