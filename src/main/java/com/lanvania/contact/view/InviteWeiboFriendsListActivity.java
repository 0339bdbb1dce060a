/*
 * Loads every account the signed-in user follows, page by page, builds a pinyin index for search,
 * and lists the results. Tapping a row opens the invitation screen with that account's screen
 * name. Control runs from onCreate to the AsyncTask, which clears the old state and shows the
 * dialog, then to findWeiboFriends and a chain of getFollowsJson calls, one per page. After the
 * last page, the index is built, the search list is filled, and message 3 attaches the adapter and
 * removes the dialog. inviteUserList holds the full result, searchInviteUserList is the adapter's
 * backing list and is refilled in place on each search, and the static pinyinUserMap is shared by
 * all instances and cleared at the start of each load.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.adapter.InviteUserListAdapter;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;
import com.lanvania.contact.utils.SharedPreUtils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 通过微博邀请好友---微博好友列表页面
 */
public class InviteWeiboFriendsListActivity extends Activity {
	private final static String TAG = "InviteWeiboFriendsListActivity";

	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog.
	 */
	private final static int DIALOG_KEY = 1230;
	/** context */
	private Context context = this;
	/** 微博授权对象 */
	private static Oauth2AccessToken accessToken;
	/** 后退按钮 */
	private Button backBtn;
	/** 搜索编辑框 */
	private EditText inviteUserEdit;
	/** 搜索编辑框内容删除 */
	private ImageView inviteEditDel;
	/** 邀请微博好友用户List */
	public List<User> inviteUserList;
	/** 搜索微博好友用户List */
	private List<User> searchInviteUserList;
	/** 当前登陆的新浪ID */
	private String sinaUid = "";
	/** 分页游标 */
	private int cursor = 0;
	/** 按关注人数批量获取关注列表 */
	private int sinaFriendCount = 200;
	/** 返回值中user字段开关 */
	private boolean trim_status = true;
	/** 检查网络配置工具类 */
	private CheckNetwork online = null;
	/** 邀请好友页面List */
	private ListView inviteListview;
	/** Adapter */
	private InviteUserListAdapter adapter;
	/** 存入优化对象 */
	private static SortedMap<String, HashSet<User>> pinyinUserMap = new TreeMap<String, HashSet<User>>();
	/** 数据库操作对象 */
	private DataHelper dbHelper;

	/**
	 * Code 3 arrives after the last page of followings is loaded and the search data is built,
	 * or when loading fails.
	 */
	Handler handler = new Handler() {
		// Code 1 reports no network, code 2 clears the search box, and code 3 ends loading.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case 2:
				inviteUserEdit.setText("");
				break;
			case 3:
				// Counts users after initPinyinUserMap has dropped unnamed ones. On a failed load
				// it counts only the pages that arrived.
				inviteUserEdit
						.setHint(" 共 " + inviteUserList.size() + " 位微博关注");
				inviteListview.setAdapter(adapter);
				InviteWeiboFriendsListActivity.this.removeDialog(DIALOG_KEY);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_weibo_list);
		online = new CheckNetwork(context);
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);
		// 初始化UI
		this.initUi();
		// The adapter keeps a reference to searchInviteUserList, so that list is only cleared and
		// refilled, never replaced.
		inviteUserList = new ArrayList<User>();
		searchInviteUserList = new ArrayList<User>();
		adapter = new InviteUserListAdapter(context, searchInviteUserList);
		// 通过微博邀请好友
		new GetWiboInviteFriendsTask().execute("");
	}

	/**
	 * 初始化UI
	 */
	private void initUi() {

		// 后退按钮
		backBtn = (Button) findViewById(R.id.invite_list_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteWeiboFriendsListActivity.this.finish();
			}
		});

		inviteListview = (ListView) findViewById(R.id.invite_weibo_firends_listview);
		inviteListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent();
				// The header view takes position 0, so the first friend row, position 1, maps to
				// index 0.
				User user = searchInviteUserList.get(position - 1);
				Bundle myBundle = new Bundle();
				intent.setClass(context, InviteWeiboFriendsActivity.class);
				myBundle.putString("inviteUserName", user.getScreen_name());
				intent.putExtras(myBundle);
				startActivity(intent);
			}
		});

		// 在listview加入head layout
		// Not selectable, so a tap on it never reaches the click listener above.
		inviteListview.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.invite_list_hand, null), null, false);

		// 搜索框删除图标
		inviteEditDel = (ImageView) findViewById(R.id.invite_edit_del);
		inviteEditDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with "", which hides the delete icon and
				// restores the full list.
				handler.sendEmptyMessage(2);
			}
		});

		inviteUserEdit = (EditText) findViewById(R.id.invite_info_edit);
		inviteUserEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 搜索关注人列表
				final String searchText = String.valueOf(s);
				// onTextChanged already runs on the main thread, so runOnUiThread runs this block
				// right away.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!searchText.equals(""))
							inviteEditDel.setVisibility(View.VISIBLE);
						else
							inviteEditDel.setVisibility(View.GONE);
						// 搜索关注人列表
						localWeiboFriends(searchText);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			};
		});

	}

	/**
	 * 获取关注微博列表
	 */
	private void getFollowsJson() {
		FriendshipsAPI api = new FriendshipsAPI(accessToken);
		// Asks for one page of followings at sinaFriendCount per page, starting from the current
		// cursor, for the stored uid parsed as a long.
		api.friends(Long.parseLong(sinaUid), sinaFriendCount, cursor,
				trim_status, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						MessageUtils.showTaskQueueMsg(e.getMessage(),
								context);
						Log.e(TAG, e.getMessage());
						// Failure still sends code 3, so the dialog closes and any pages already
						// loaded are shown.
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onError(WeiboException e) {
						MessageUtils.showTaskQueueMsg(e.getMessage(),
								context);
						Log.e(TAG, e.getMessage());
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onComplete(String response) {
						try {
							Users group = JsonTools.fromJson(response, Users.class);
							if (null != group) {
								inviteUserList.addAll(group.getUsers());
							}
							cursor = group.getNext_cursor();
							// A nonzero next cursor starts a request for the following page from
							// this callback. The chain ends only on cursor 0 or an error.
							if (cursor != 0) {
								getFollowsJson();
							} else {
								// 初始化拼音搜索map
								initPinyinUserMap();
								searchInviteUserList.addAll(inviteUserList);
								handler.sendEmptyMessage(3);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(3);
						}
					}
				});
	}

	/**
	 * 通过微博查找关注好友
	 */
	public void findWeiboFriends() {
		try {
			// When offline, code 1 shows the notice and code 3 removes the loading dialog.
			if (online.online()) {
				getFollowsJson();
			} else {
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(3);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 模糊搜索微博好友
	 * 
	 * @param condition
	 */
	private void localWeiboFriends(String condition) {
		// Refilled in place so that notifyDataSetChanged on the adapter shows the new rows.
		if(!searchInviteUserList.isEmpty()){
			searchInviteUserList.clear();
		}
		// For empty input autoSearchUser returns inviteUserList itself, and addAll copies its
		// elements into the separate search list.
		searchInviteUserList.addAll(autoSearchUser(condition));
	}

	/***************************************************************************************************************
	 * 初始化,将全部联系人存入map用于搜索
	 */
	private void initPinyinUserMap() {
		List<User> namedUsers = new ArrayList<User>();
		// With no users the map stays empty, so every non-empty search returns nothing.
		if (null == inviteUserList || inviteUserList.size() == 0)
			return;
		for (User u : inviteUserList) {
			String name = u.getScreen_name();
			if (name == null || "".equals(name))
				continue;
			int len = name.length();
			String pinyin = "";
			String firstChars = "";
			// Builds two keys per user, the full pinyin and the initials. If the helper gives
			// "zhang" and "san" for two characters, the keys are "zhangsan" and "zs".
			for (int i = 0; i < len; i++) {
				String c = name.substring(i, i + 1);
				String subPinyin = Pinyin4jUtil.getPinYin(c);
				// Falls back to the character itself when there is no pinyin, so substring(0, 1)
				// never sees an empty string.
				subPinyin = (null == subPinyin || "".equals(subPinyin)) ? c
						: subPinyin;
				String firstChar = subPinyin.substring(0, 1);
				// append
				pinyin = pinyin + subPinyin;
				firstChars = firstChars + firstChar;
			}
			namedUsers.add(u);
			// 加入map用于模糊查询.
			addToMap(pinyin, u);
			// 加入map用于模糊查询.
			addToMap(firstChars, u);
		}
		// Leaves only named users, so unnamed ones are never listed or counted.
		inviteUserList.clear();
		inviteUserList.addAll(namedUsers);
	}

	private void addToMap(String pinyin, User u) {
		// Users whose names give the same key share one set, and the HashSet holds each user once
		// under it.
		HashSet<User> userSet = pinyinUserMap.get(pinyin);
		if (null == userSet)
			userSet = new HashSet<User>();
		userSet.add(u);
		pinyinUserMap.put(pinyin, userSet);
	}

	private List<User> autoSearchUser(String input) {
		// Empty input means no filter: the whole list is returned.
		if (input == null || "".equals(input))
			return inviteUserList;
		// The input goes through the same helper used for the keys, so it can match them.
		String pinYin = Pinyin4jUtil.getPinYin(input);

		List<User> list = new ArrayList<User>();
		// 先按拼音前缀匹配
		SortedMap<String, HashSet<User>> map = pinyinUserMap.subMap(pinYin,
				pinYin + Character.MAX_VALUE);

		for (Map.Entry<String, HashSet<User>> entry : map.entrySet()) {
			HashSet<User> userSet = entry.getValue();
			for (User u : userSet) {
				if (!list.contains(u))
					list.add(u);
			}
		}

		// 再匹配拼音中任意位置包含输入内容的联系人
		Set<String> keySet = pinyinUserMap.keySet();
		// A second pass adds users whose keys contain the input anywhere. list.contains keeps each
		// user once and puts prefix matches first.
		for (String key : keySet) {
			if (key.indexOf(pinYin) != -1) {
				HashSet<User> set = pinyinUserMap.get(key);
				for (User u : set) {
					if (!list.contains(u))
						list.add(u);
				}
			}
		}

		return list;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Only DIALOG_KEY gets a dialog. It can be cancelled with back without stopping the page
		// requests.
		case DIALOG_KEY:
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在加载,请稍候...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 通过微博邀请好友
	 */
	private class GetWiboInviteFriendsTask extends
			AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before loading. Clearing the static map here keeps entries
			// from an earlier load out of the new index.
			inviteUserList.clear();
			searchInviteUserList.clear();
			pinyinUserMap.clear();
			// 显示加载对话框
			InviteWeiboFriendsListActivity.this.showDialog(DIALOG_KEY);
		}

		@Override
		public String doInBackground(String... params) {
			// This only starts the request chain. Results and failures arrive through callbacks,
			// and the dialog is removed by message 3, not in onPostExecute.
			findWeiboFriends();
			return "";
		}

		@Override
		public void onPostExecute(String result) {
		}
	}

}
