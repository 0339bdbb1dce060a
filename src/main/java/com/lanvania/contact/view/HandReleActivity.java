/*
 * Lets the user pair a phone contact with a followed Sina Weibo user by hand and saves the pair in
 * the local database. A load reads the saved relations first, then the phone contacts, then the
 * followed users page by page through FriendshipsAPI, and drops each entry that already has a
 * relation. Message 111 attaches both list adapters once the friends request ends with its last
 * page or a failure. Typing in either search box rebuilds a search list from a pinyin map keyed by
 * full spellings and by initials. Clicking one row in each list, in either order, stores the pick
 * in static fields and opens a popup whose button saves status, user and relation on a background
 * thread. Work on other threads reaches the views through the handler.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.MyLetterListView;
import com.lanvania.contact.ui.MyLetterListView.OnTouchingLetterChangedListener;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.DateUtils;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.Utils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HandReleActivity extends Activity {

	private Context context = this;
	private DataHelper dbHelper;
	/**
	 * The current pick on each side, held in static fields. A null or empty id means nothing is
	 * picked on that side. PPosition and WPosition keep the list position as clicked, one above
	 * the index into the search list (position 1 is index 0), and zero means no pick.
	 */
	public static String contactPId;
	public static String contactPName;
	public static String weiboUid;
	public static String weiboUname;
	public static int PPosition;
	public static int WPosition;
	/**
	 * Contacts that have no saved relation, in the order read. An empty search returns this very
	 * list.
	 */
	public List<ContactsPerson> contactList = null;
	/**
	 * Copy of the contacts, walked while related contacts are removed from contactList, so the
	 * list being walked is never the one being changed.
	 */
	public List<ContactsPerson> notReleList = null;
	/**
	 * Followed users without a saved relation, sorted by name pinyin once the last page has
	 * arrived.
	 */
	public List<User> userList = null;
	/**
	 * Snapshot of the users, walked while related users are removed from the list that is being
	 * filtered.
	 */
	public List<User> releuserList = null;
	/** Pages of a load or pull, which replace userList after the last page. */
	private List<User> followPages = new ArrayList<User>();
	/**
	 * The lists the adapters display. Adapters keep a reference to them, so they are cleared and
	 * refilled rather than replaced.
	 */
	private List<ContactsPerson> searchContactList = null;
	private List<User> searchUserList = null;
	public PersonListAdapter psersonListAdapter;
	private UserListAdapter userListAdapter;

	/**
	 * Search indexes keyed by a name's full pinyin and by its initials. As a TreeMap, subMap can
	 * return every key that starts with a given text. Being static, they are cleared at the start
	 * of each full load.
	 */
	private static SortedMap<String, HashSet<User>> pinyinUserMap = new TreeMap<String, HashSet<User>>();
	private static SortedMap<String, HashSet<ContactsPerson>> pinyinPersonMap = new TreeMap<String, HashSet<ContactsPerson>>();

	/**
	 * Letter to first list index, rebuilt by each PersonListAdapter and read by the letter bar of
	 * the contacts list.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Letter to first list index for the friends list, rebuilt by each UserListAdapter.
	 */
	private HashMap<String, Integer> alphaweiboIndexer;
	/**
	 * Saved relations, reloaded by findRele and used to filter out contacts and users that are
	 * already paired.
	 */
	private List<Relation> relations;
	private static final String TAG = "HandReleActivity";

	private ImageDownloader imageDownloader;

	private XListView socialListview;
	private XListView personListview;
	private EditText socialEdit;
	private EditText contactsEdit;
	private Button backBtn;
	private ImageView contactsdelImg;
	private ImageView socialdelImg;
	private MyLetterListView letterListView;
	private MyLetterListView weiboletterListView;
	/**
	 * Static so the static closeHandRelePopupWindow can reach it. Only the latest popup is held.
	 */
	private static PopupWindow mHandRelePopupWindow;
	private Animation showManTabAnim;
	private Animation showSonTabAnim;

	/**
	 * Letter shown by the overlay for each friends-list index that starts a letter run; other
	 * entries are null.
	 */
	private String[] weibosections;
	/**
	 * Letter shown by the overlay for each contacts-list index that starts a letter run.
	 */
	private String[] sections;

	// 加载框
	private static final int DIALOG_KEY = 180;
	/**
	 * Progress dialog id shown by message 7 and removed by message 8.
	 */
	private static final int RELEDIALOG_KEY = 190;

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Token read once in onCreate and passed to every FriendshipsAPI request.
	 */
	private static Oauth2AccessToken accessToken;
	private User loginUserInfo;
	/**
	 * The logged-in uid; getFollowsJson parses it as a long, so it must be numeric.
	 */
	private String sinaUid = "";
	/**
	 * Paging cursor of the friends request. Zero asks for the first page, and a next cursor of
	 * zero marks the last page.
	 */
	private int cursor = 0;
	/**
	 * Number of users asked for in each page.
	 */
	private int sinaFriendCount = 200;
	private boolean trim_status = false;
	private InputMethodManager imm = null;
	private CheckNetwork online = null;
	public SyncImageLoader syncImageLoader;
	public TextView overlay;

	private OverlayThread overlayThread;
	public static Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.son_tab_hand);
		online = new CheckNetwork(context);
		dbHelper = new DataHelper(context);
		// The token and uid must be read before the load below starts its first friends request.
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imageDownloader = ImageDownloader.getInstance(context);

		showManTabAnim = AnimationUtils.loadAnimation(this, R.anim.top_down);
		showSonTabAnim = AnimationUtils.loadAnimation(this, R.anim.top_up);
		// The listeners set up here read the lists only when they fire. The lists are created on
		// the next lines.
		initUi();
		contactList = new ArrayList<ContactsPerson>();
		notReleList = new ArrayList<ContactsPerson>();
		searchContactList = new ArrayList<ContactsPerson>();
		relations = new ArrayList<Relation>();
		userList = new ArrayList<User>();
		searchUserList = new ArrayList<User>();
		alphaIndexer = new HashMap<String, Integer>();
		alphaweiboIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		// The letter overlay is added as its own window before any letter bar can be touched.
		initOverlay(context);
		// The first load runs in the background; the adapters appear only when message 111
		// arrives.
		new GetWeiboFriendsTask().execute("");

	}

	private void initUi() {
		// 通讯录字母列表
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView1);
		// Touching a letter scrolls the contacts list to the first contact of that letter.
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		// 微博字母列表
		weiboletterListView = (MyLetterListView) findViewById(R.id.MyLetterListView2);
		weiboletterListView.setOnTouchingLetterChangedListener(new LetterweiboListener());
		contactsdelImg = (ImageView) findViewById(R.id.person_info_edit_del);
		contactsdelImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged with empty input, which hides the icon
				// and restores the full contacts list.
				handler.sendEmptyMessage(102);
			}
		});
		socialdelImg = (ImageView) findViewById(R.id.social_info_edit_del);
		socialdelImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as above for the friends search, through message 103.
				handler.sendEmptyMessage(103);
			}
		});
		backBtn = (Button) findViewById(R.id.hand_top_bar_back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HandReleActivity.this.finish();
			}
		});

		contactsEdit = (EditText) findViewById(R.id.person_info_edit);
		contactsEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Messages 5 and 6 show or hide the clear icon; the search then rebuilds
				// searchContactList from the pinyin map.
				final String searchText = String.valueOf(s);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!searchText.equals("")) {
							handler.sendEmptyMessage(5);
						} else {
							handler.sendEmptyMessage(6);
						}
						// AND THEN TO SYNC RESULT TO MAIN THREAEAD LIST
						localContacts(searchText);
					}
				});
			}
		});

		socialEdit = (EditText) findViewById(R.id.social_info_edit);
		socialEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Messages 3 and 4 show or hide the clear icon, and the friends search list is
				// then rebuilt.
				final String searchText = String.valueOf(s);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!searchText.equals("")) {
							handler.sendEmptyMessage(3);
						} else {
							handler.sendEmptyMessage(4);
						}
						localWeiboFriends(searchText);
					}
				});
			}
		});
		socialListview = (XListView) findViewById(R.id.social_listview);
		// 选择微博用户
		socialListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The click position is one above the index into searchUserList,
								// so position 1 highlights and reads index 0.
								userListAdapter.setSelectItem(position - 1);
								userListAdapter.notifyDataSetChanged();
								User user = searchUserList.get(position - 1);
								String siteUid = String.valueOf(user.getId());
								WPosition = position;
								weiboUid = siteUid;
								weiboUname = user.getScreen_name();
								// The popup opens only once both sides are picked; otherwise the
								// pick waits for a contact click.
								if (contactPId != null && !contactPId.equals("")) {
									showHandRelePopupWindow(PPosition,
											WPosition);
								}
							}
						});

					}
				});
		// The list allows pull-to-refresh only; onLoadMore does nothing.
		socialListview.setPullLoadEnable(false);
		socialListview.setXListViewListener(xWeiboLVListener);
		// A touch on the list hides the soft keyboard. Returning false leaves scrolling and clicks
		// to the list.
		socialListview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏软键盘
				if (HandReleActivity.this.getCurrentFocus() != null) {
					if (HandReleActivity.this.getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(HandReleActivity.this
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}

		});
		personListview = (XListView) findViewById(R.id.persion_listview);
		// Pull-to-refresh only, as for the friends list.
		personListview.setPullLoadEnable(false);
		personListview.setXListViewListener(xPersonLVListener);
		personListview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (HandReleActivity.this.getCurrentFocus() != null) {
					if (HandReleActivity.this.getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(HandReleActivity.this
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}

		});
		// 选择本地通讯录
		personListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent,
							View view,
							final int position,
							long id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Position 1 maps to index 0 of searchContactList, as in the
								// friends list.
								psersonListAdapter.setSelectItem(position - 1);
								psersonListAdapter.notifyDataSetChanged();
								ContactsPerson person = searchContactList
										.get(position - 1);
								String contactId = person.getId();
								PPosition = position;
								contactPId = contactId;
								contactPName = person.getName();
								// The popup opens only when a friend was picked before; otherwise
								// the contact pick waits.
								if (weiboUid != null && !weiboUid.equals("")) {
									showHandRelePopupWindow(PPosition,
											WPosition);
								}
							}
						});
					}
				});
	}

	XListView.IXListViewListener xWeiboLVListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			// The friends shown stay until the last new page arrives. The fetch runs on a plain
			// thread, so the dialog is shown through message 112. It is closed by message 111 once
			// the last friends page arrives or the request fails.
			// A friend picked before is known by its position in the list that reloads here.
			weiboUid = null;
			weiboUname = null;
			WPosition = 0;
			new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(112);
					findRele();
					findWeiboFriends();
				}
			}).start();
		}

		@Override
		public void onLoadMore() {
		}
	};

	/**
	 * Pull on the contacts list reloads relations and contacts only; the friends list is left as
	 * it is.
	 */
	XListView.IXListViewListener xPersonLVListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					showDialog(DIALOG_KEY);
					// The lists are cleared on the UI thread before the background step fills them
					// again.
					contactList.clear();
					searchContactList.clear();
					pinyinPersonMap.clear();
					// A contact picked before is known by its position in the list that reloads here.
					contactPId = null;
					contactPName = null;
					PPosition = 0;
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Relations come first because findContacts filters contacts against them.
					findRele();
					findContacts();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// A new adapter builds the letter index for the reloaded contacts.
					removeDialog(DIALOG_KEY);
					psersonListAdapter = new PersonListAdapter(context, searchContactList);
					personListview.setAdapter(psersonListAdapter);
					onPLoad();
				}
			}.execute();
		}

		@Override
		public void onLoadMore() {
		}
	};

	/**
	 * 添加弹出窗口 查看个人信息,关系创建
	 */

	public void showHandRelePopupWindow(int personPosition, int weiboPosition) {
		// Spaces are stripped from the picked contact id; this id is the one stored in the new
		// relation.
		contactPId = contactPId.replaceAll(" ", "");
		// Both positions are one above the index into the search lists, as in the click handlers.
		final User user = searchUserList.get(weiboPosition - 1);
		final ContactsPerson person = searchContactList.get(personPosition - 1);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(
				R.layout.contacts_rele_weibo_popupwindow, null);
		TextView personName = (TextView)
				popupView.findViewById(R.id.contacts_name_popup_text);
		TextView personNum = (TextView) popupView
				.findViewById(R.id.contacts_num_popup_text);
		personName.setText(contactPName);
		personNum.setText(person.getPhone());
		Button handReleBtn = (Button) popupView
				.findViewById(R.id.popup_hand_rele_click_btn);
		// ///////新浪微博
		handReleBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 手动关联联系人与好友
				new Thread(new Runnable() {
					@Override
					public void run() {
						// When DateUtils.isFastDoubleClick reports true, the click saves nothing.
						if (DateUtils.isFastDoubleClick()) {
							return;
						}
						// 先判断该联系人关系是否在关系表里面,若有更新关系
						boolean isHaveContactRele = dbHelper.isHaveRecContactRelation(person.getId());
						if (isHaveContactRele) {
							// The first id is passed to delWeiboUser and the second to
							// delWeiboStatus.
							String[] ids = dbHelper.getUserIdAndSidByContactId(String.valueOf(person.getId()));
							dbHelper.delRelation(person.getId());
							dbHelper.delWeiboUser(ids[0]);
							dbHelper.delWeiboStatus(ids[1]);
							addRelUserInfo(person, user);
						} else {
							boolean isHaveWeiboRele = dbHelper.isHaveWeiboRelation(String.valueOf(user.getId()));
							if (!isHaveWeiboRele) {
								boolean isHavePhoneRele = dbHelper.isHaveContactRelation("", person.getId());
								if (!isHavePhoneRele) {
									addRelUserInfo(person, user);
								} else {
									handler.sendEmptyMessage(220);
								}
							} else {
								handler.sendEmptyMessage(220);
							}
						}
					}
				}).start();
			}
		});

		// 弹出窗口微博好友头像
		ImageView weiboFriendsPhoto = (ImageView) popupView
				.findViewById(R.id.weibo_popup_user_photo_img);
		try {
			// A failed avatar download is only logged; the popup still opens.
			imageDownloader.download(user.getAvatar_large(), weiboFriendsPhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView weiboFriendsName = (TextView) popupView
				.findViewById(R.id.weibo_popup_user_name_tex);
		weiboFriendsName.setText(user.getScreen_name());

		mHandRelePopupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mHandRelePopupWindow.setFocusable(true);
		// A touch on the popup that no child consumes clears both picks and closes it.
		mHandRelePopupWindow.getContentView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contactPId = null;
				contactPName = null;
				weiboUid = null;
				weiboUname = null;
				PPosition = 0;
				WPosition = 0;
				closeHandRelePopupWindow();
				return true;
			}
		});
		mHandRelePopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		// Centered over the window holding the friends list.
		mHandRelePopupWindow.showAtLocation((View) findViewById(R.id.social_listview), Gravity.CENTER, 0, 0);
		// The row highlights are cleared once the popup is shown.
		userListAdapter.setSelectItem(-1);
		userListAdapter.notifyDataSetChanged();
		psersonListAdapter.setSelectItem(-1);
		psersonListAdapter.notifyDataSetChanged();
	}

	// 保存微博状态、微博用户及联系人关系
	private void addRelUserInfo(final ContactsPerson person, final User user) {
		// This runs on a worker thread, so the popup is dismissed through message 9.
		handler.sendEmptyMessage(9);

		com.lanvania.contact.model.Status status = null;
		// Only a user with a status is saved: statusResult stays -1 otherwise, and no row or
		// message follows.
		if (user != null && user.getStatus() != null) {
			status = user.getStatus();
		}
		long statusResult = -1;
		long relationResult = -1;
		if (status != null) {
			statusResult = dbHelper.saveWeiboStatus(status);
		}
		if (statusResult != -1) {
			// The avatar path is built from the file name derived from the avatar URL, under the
			// SD card picture folder, and the user row is linked to the status just saved through
			// its sid.
			String fileName = Utils.urlToFileName(user.getAvatar_large());
			user.setUser_img_path(Setting.SDPATH + Setting.WEIBO_PICTURE_DIR_PATH + fileName + ".jpg");
			user.setSid(status.getId());
			Long userResult = dbHelper.saveWeiboUser(user);
			if (userResult != -1) {
				Date now = new Date();
				// The relation takes the picked id and name from the static fields, and weiboUid
				// must parse as a long. It comes from user.getId in the click handler.
				Relation relation = new Relation(contactPId, contactPName, person.getPhone(), person.getSort_key(),
						Long.parseLong(weiboUid), 1, now, now, now, 0, 1, 0, 0, 0);
				relationResult = dbHelper.saveRelation(relation);
			}
			// On success the pair leaves both search lists, on the UI thread that reads them, and
			// the contact leaves contactList and the pinyin map, so a later search does not bring
			// it back. Message 106 then refreshes both adapters.
			if (relationResult != -1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						searchContactList.remove(person);
						searchUserList.remove(user);
						contactList.remove(person);
						for (HashSet<ContactsPerson> personSet : pinyinPersonMap.values()) {
							personSet.remove(person);
						}
						handler.sendEmptyMessage(106);
					}
				});
			} else {
				handler.sendEmptyMessage(108);
			}
		}
		// Whatever the outcome, the picks are cleared, so the next pair must be picked again from
		// scratch.
		contactPId = null;
		contactPName = null;
		weiboUid = null;
		weiboUname = null;
		PPosition = 0;
		WPosition = 0;
	}

	/**
	 * Does nothing if no popup was ever made. The static dialog is dismissed before the popup when
	 * it is set.
	 */
	public static void closeHandRelePopupWindow() {
		if (mHandRelePopupWindow != null) {
			if (dialog != null) {
				dialog.dismiss();
			}
			mHandRelePopupWindow.dismiss();
		}
	}

	// /////////////ContactList///////////////////////////
	public class PersonListAdapter extends BaseAdapter {
		/**
		 * Lists the contacts with one name per row and highlights the picked row.
		 */
		private Context context;
		private List<ContactsPerson> list;
		protected LayoutInflater mInflater;
		private int mLastPosition = -1;
		private int selectItem = -1;

		public PersonListAdapter(Context context, List<ContactsPerson> list) {
			this.context = context;
			this.list = list;
			mInflater = LayoutInflater.from(context);
			// This builds the letter index. alphaIndexer maps each letter to the first index of
			// its run, and sections holds that letter only at that index (other entries stay
			// null). Sort keys starting A, A, B give {A:0, B:2} and [A, null, B]. The list must be
			// grouped by letter, or a later run overwrites an earlier index. Letters of an earlier
			// adapter are dropped first.
			alphaIndexer.clear();
			int j = list.size();
			sections = new String[j];
			for (int i = 0; i < j; i++) {
				String currentStr = Utils.getAlpha(list.get(i).getSort_key());
				String previousStr = (i - 1) >= 0 ? Utils.getAlpha(list.get(i - 1).getSort_key()) : " ";
				if (!previousStr.equals(currentStr)) {
					String letter = Utils.getAlpha(list.get(i).getSort_key());
					alphaIndexer.put(letter, i);
					sections[i] = letter;
				}

			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself is returned as the item; the click handlers read
			// searchContactList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.contacts_pserson_item, null);
				holder.personName = (TextView) convertView.findViewById(R.id.person_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContactsPerson person = list.get(position);
			// Rows are recycled, so the else branch must reset the background, or a reused row
			// would keep the highlight.
			if (position == selectItem) {
				convertView.setBackgroundResource(R.drawable.contacts_list_item_hl);
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			holder.personName.setText(person.getName());

			return convertView;
		}

		/**
		 * Set to the index of the clicked row, or -1 for no highlight.
		 */
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		/**
		 * Only personName is filled by getView.
		 */
		private class ViewHolder {
			// 手机通讯录
			public TextView alpha;
			public ImageView personImg;
			public TextView personName;
			public ImageView handRelImg;
			public TextView psersonNumber;
			public TextView alphaline;
		}

	}

	// ////////////////////WeiboUserInfoList///////////////////
	public class UserListAdapter extends BaseAdapter {

		/**
		 * Lists followed users with name and avatar and highlights the picked row.
		 */
		private Context context;
		private List<User> list;
		protected LayoutInflater mInflater;
		private XListView myListView;
		private int selectItem = -1;

		/**
		 * Builds the friends letter index from name_pinyin the same way PersonListAdapter builds
		 * the contacts index from sort keys. It relies on the list being sorted by pinyin, as
		 * listSortByName leaves it.
		 */
		public UserListAdapter(Context context, List<User> list, XListView socialListview) {
			this.context = context;
			this.list = list;
			mInflater = LayoutInflater.from(context);
			alphaweiboIndexer.clear();
			int j = list.size();
			weibosections = new String[j];
			for (int i = 0; i < j; i++) {
				String currentStr = Utils.getAlpha(String.valueOf(list.get(i).getName_pinyin()));
				String previousStr = (i - 1) >= 0 ? Utils.getAlpha(list.get(i - 1).getName_pinyin().toString()) : " ";
				if (!previousStr.equals(currentStr)) {
					String letter = Utils.getAlpha(list.get(i).getName_pinyin().toString());
					alphaweiboIndexer.put(letter, i);
					weibosections[i] = letter;
				}

			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.third_user_friendsinfo_item, null);
				holder.alpha = (TextView) convertView.findViewById(R.id.ualpha);
				holder.alphaline = (TextView) convertView.findViewById(R.id.ualpha_line);
				holder.userFriendsName = (TextView) convertView.findViewById(R.id.user_firend_name);
				holder.userFriendsImg = (ImageView) convertView.findViewById(R.id.user_friend_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			User user = list.get(position);
			// Recycled rows get their background reset in the else branch, as in the contacts
			// adapter.
			if (position == selectItem) {
				convertView.setBackgroundResource(R.drawable.weibo_friends_list_item_hl);
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			holder.userFriendsName.setText(user.getScreen_name());

			// The placeholder is set first, so a recycled row does not show the last avatar while
			// the new one loads. A null or empty URL keeps the placeholder.
			holder.userFriendsImg.setImageResource(R.drawable.user_photo);
			if (!"".equals(user.getAvatar_large()) && user.getAvatar_large() != null) {
				imageDownloader.download(user.getAvatar_large(), holder.userFriendsImg);
			}
			return convertView;
		}
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
		/**
		 * Holds the views of one row so getView looks them up only when it inflates a new row.
		 */
		public class ViewHolder {
			public TextView alpha;
			public ImageView userFriendsImg;
			public TextView userFriendsName;
			public TextView alphaline;

		}
	}

	/**
	 * The first full load: all lists and both pinyin maps are cleared on the UI thread, then the
	 * database and contacts are read in the background.
	 */
	private class GetWeiboFriendsTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_KEY);
			contactList.clear();
			searchContactList.clear();
			userList.clear();
			searchUserList.clear();
			pinyinUserMap.clear();
			pinyinPersonMap.clear();

		}

		@Override
		public String doInBackground(String... params) {
			// Relations first, since both contacts and friends are filtered against them.
			findRele();
			findContacts();
			findWeiboFriends();
			return "";
		}

		/**
		 * Nothing to do here, because the friends request ends later in its own callback, and
		 * message 111 builds the adapters.
		 */
		@Override
		public void onPostExecute(String result) {
		}

	}

	/**
	 * Same steps as GetWeiboFriendsTask, run on the calling thread, with the dialog shown through
	 * message 112.
	 */
	private void getWeiboFriendsTask() {
		handler.sendEmptyMessage(112);
		contactList.clear();
		searchContactList.clear();
		userList.clear();
		searchUserList.clear();
		pinyinUserMap.clear();
		pinyinPersonMap.clear();
		findRele();
		findContacts();
		findWeiboFriends();
	}

	/**
	 * Asks for one page of the users followed by sinaUid, starting at cursor. Each reply adds its
	 * page to followPages on the UI thread and requests the next page until the next cursor is
	 * zero. For replies with next cursors 200, 400 and 0, three requests are made and userList is
	 * replaced once, after the third. sinaUid must parse as a long; otherwise the exception
	 * reaches the catch in findWeiboFriends.
	 */
	private void getFollowsJson() {
		FriendshipsAPI weibo_api = new FriendshipsAPI(accessToken);
		weibo_api.friends(Long.parseLong(sinaUid), sinaFriendCount, cursor, trim_status, new RequestListener() {

			// A failed request says so and starts the next one from the first page again. Messages
			// 111 and 11 end the load as the last page does: contacts and the friends kept so far
			// shown, dialog and spinner stopped.
			@Override
			public void onIOException(IOException e) {
				// Message 1 shows the no-network notice before the load is ended.
				cursor = 0;
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(111);
				handler.sendEmptyMessage(11);
				Log.e(TAG, e.getMessage());
			}

			@Override
			public void onError(WeiboException e) {
				// The error text of the reply is shown to the user.
				cursor = 0;
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
				handler.sendEmptyMessage(111);
				handler.sendEmptyMessage(11);
				Log.e(TAG, e.getMessage());
			}

			@Override
			public void onComplete(final String response) {
				// The lists change on the UI thread, where the adapters and the searches read them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Users users= JsonTools.fromJson(response, Users.class);
							// A first page starts the gathering again.
							if (cursor == 0) {
								followPages.clear();
							}
							if (users != null) {
										followPages.addAll(users.getUsers());
							}
							cursor = users.getNext_cursor();
							if (cursor == 0) {
								userList.clear();
								userList.addAll(followPages);
								releuserList = new ArrayList<User>();
								releuserList.addAll(userList);
								// Users are removed from userList while the snapshot is walked, so
								// the list being walked never changes under the loop.
								for (User userinfo : releuserList) {
									for (Relation relInfo : relations) {
										if (relInfo.getSite_uid() == userinfo.getId()) {
											userList.remove(userinfo);
										}
									}
								}
								// The map is rebuilt before sorting because initPinyinUserMap sets
								// the name_pinyin that the sort compares and the adapter indexes.
								pinyinUserMap.clear();
								initPinyinUserMap();
								listSortByName();
								searchUserList.clear();
								searchUserList.addAll(userList);
								
								// Message 111 creates and attaches both adapters, stops the pull refresh
								// and removes the loading dialog. Message 11 then updates the count hints.
								handler.sendEmptyMessage(111);
								handler.sendEmptyMessage(11);
								
							} else {
								// More pages remain; the next request starts at the cursor just
								// stored.
								getFollowsJson();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A reply that can't be read resets the paging and ends the load as a
							// failure would.
							cursor = 0;
							handler.sendEmptyMessage(111);
							handler.sendEmptyMessage(11);
						}
					}
				});
			}
		});
	}

	private void localContacts(String myInput) {
		// A contact picked before is known by its position in the list that changes here.
		contactPId = null;
		contactPName = null;
		PPosition = 0;

		// Empty input gives contactList itself, so addAll copies every unrelated contact into the
		// search list.
		if (!searchContactList.isEmpty()) {
			searchContactList.clear();
		}
		searchContactList.addAll(autoSearchPerson(myInput));
		notReleList.addAll(searchContactList);
		// Setting the adapter again redraws the list from the refilled searchContactList.
		personListview.setAdapter(psersonListAdapter);
	}

	private void findContacts() {

		if (!notReleList.isEmpty()) {
			notReleList.clear();
		}
		// Callers clear contactList first, so this adds each contact once per load.
		contactList.addAll(ContactsPersonUtils.getAllContactsInfo(context, ""));
		notReleList.addAll(contactList);
		// A contact is dropped when its id equals the contact id of any relation; the copy is
		// walked so contactList can change.
		for (ContactsPerson person : notReleList) {
			for (Relation relinfo : relations) {
				if (person.getId().equals(relinfo.getContact_id())) {
					contactList.remove(person);
				}
			}
		}

		// 通讯录
		initPinyinPersonMap();
		searchContactList.addAll(contactList);
	}

	/**
	 * Indexes each contact under two keys built from its name one character at a time. A character
	 * without pinyin counts as itself. If three characters give ab, cd and e, the keys are abcde
	 * and the initials ace.
	 */
	private void initPinyinPersonMap() {
		List<ContactsPerson> plist = new ArrayList<ContactsPerson>();
		if (contactList == null || contactList.size() == 0) {
			return;
		}
		for (ContactsPerson person : contactList) {
			String name = person.getName();
			String pinyin = "";
			String firstChars = "";
			int len = name.length();

			for (int i = 0; i < len; i++) {
				String c = name.substring(i, i + 1);
				String subPinyin = Pinyin4jUtil.getPinYin(c);

				if (subPinyin == null || "".equals(subPinyin)) {
					subPinyin = c;
				}
				String firstChar = subPinyin.substring(0, 1);
				pinyin = pinyin + subPinyin;
				firstChars = firstChars + firstChar;
			}
			plist.add(person);
			addpToMap(pinyin, person);
			addpToMap(firstChars, person);
		}
		contactList.clear();
		contactList.addAll(plist);
	}

	/**
	 * Contacts with equal keys share one set, and adding the same contact twice keeps it once.
	 */
	private void addpToMap(String pinyin, ContactsPerson person) {
		HashSet<ContactsPerson> personSet = pinyinPersonMap.get(pinyin);
		if (personSet == null) {
			personSet = new HashSet<ContactsPerson>();
		}
		personSet.add(person);
		pinyinPersonMap.put(pinyin, personSet);
	}

	/**
	 * Empty input returns contactList itself. Otherwise the input is turned into pinyin. Contacts
	 * with a key that starts with it come first, in key order, followed by contacts with a key
	 * that contains it elsewhere. Each contact appears once. For input zs, the key zs matches by
	 * prefix and lzs by containment.
	 */
	private List<ContactsPerson> autoSearchPerson(String input) {
		if (input == null || "".equals(input)) {
			return contactList;
		}

		String pinYin = Pinyin4jUtil.getPinYin(input);
		List<ContactsPerson> list = new ArrayList<ContactsPerson>();
		// Every key with the prefix sorts between pinYin and pinYin plus the highest char, so this
		// range holds exactly the keys that start with it.
		SortedMap<String, HashSet<ContactsPerson>> map = pinyinPersonMap.subMap(pinYin, pinYin + Character.MAX_VALUE);
		for (Map.Entry<String, HashSet<ContactsPerson>> entry : map.entrySet()) {

			HashSet<ContactsPerson> personSet = entry.getValue();
			for (ContactsPerson person : personSet) {
				if (!list.contains(person)) {
					list.add(person);
				}
			}
		}

		for (String namePinyin : pinyinPersonMap.keySet()) {

			if (namePinyin.indexOf(pinYin) != -1) {
				HashSet<ContactsPerson> set = pinyinPersonMap.get(namePinyin);
				for (ContactsPerson person : set) {
					if (!list.contains(person)) {
						list.add(person);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Indexes users the same way as contacts. Users with a null or empty screen name are skipped
	 * and so are dropped from userList. Each kept user gets its full pinyin stored as name_pinyin.
	 */
	private void initPinyinUserMap() {
		List<User> ulist = new ArrayList<User>();
		if (userList == null || userList.size() == 0) {
			return;
		}
		for (User user : userList) {
			String name = user.getScreen_name();
			if (name == null || "".equals(name)) {
				continue;
			}
			String pinyin = "";
			String firstChars = "";
			int len = name.length();

			for (int i = 0; i < len; i++) {
				String c = name.substring(i, i + 1);
				String subPinyin = Pinyin4jUtil.getPinYin(c);

				if (subPinyin == null || "".equals(subPinyin)) {
					subPinyin = c;
				}
				String firstChar = subPinyin.substring(0, 1);
				pinyin = pinyin + subPinyin;
				firstChars = firstChars + firstChar;
			}
			user.setName_pinyin(pinyin);
			ulist.add(user);
			addToMap(pinyin, user);
			addToMap(firstChars, user);
		}
		userList.clear();
		userList.addAll(ulist);
	}

	/**
	 * Users with equal keys share one set.
	 */
	private void addToMap(String pinyin, User user) {
		HashSet<User> userSet = pinyinUserMap.get(pinyin);
		if (userSet == null) {
			userSet = new HashSet<User>();
		}
		userSet.add(user);
		pinyinUserMap.put(pinyin, userSet);
	}

	/**
	 * Same matching as autoSearchPerson, over the users map; empty input returns userList itself.
	 */
	private List<User> autoSearchUser(String input) {
		if (input == null || "".equals(input)) {
			return userList;
		}

		String pinYin = Pinyin4jUtil.getPinYin(input);
		List<User> list = new ArrayList<User>();
		SortedMap<String, HashSet<User>> map = pinyinUserMap.subMap(pinYin, pinYin + Character.MAX_VALUE);
		for (Map.Entry<String, HashSet<User>> entry : map.entrySet()) {

			HashSet<User> userSet = entry.getValue();
			for (User user : userSet) {
				if (!list.contains(user)) {
					list.add(user);
				}
			}
		}

		for (String namePinyin : pinyinUserMap.keySet()) {

			if (namePinyin.indexOf(pinYin) != -1) {
				HashSet<User> set = pinyinUserMap.get(namePinyin);
				for (User user : set) {
					if (!list.contains(user)) {
						list.add(user);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Rebuilds the friends search list for the given text. The relations are reloaded first, so
	 * pairs saved since the load are left out of the results.
	 */
	private void localWeiboFriends(String myInput) {
		// A friend picked before is known by its position in the list that changes here.
		weiboUid = null;
		weiboUname = null;
		WPosition = 0;
		findRele();
		searchUserList.clear();
		searchUserList.addAll(autoSearchUser(myInput));
		releuserList = new ArrayList<User>();
		releuserList.addAll(searchUserList);
		// The snapshot is walked while searchUserList loses related users.
		for (User userinfo : releuserList) {
			for (Relation relInfo : relations) {
				if (relInfo.getSite_uid() == userinfo.getId()) {
					searchUserList.remove(userinfo);
				}
			}
		}
		// Setting the adapter again redraws the list from the refilled searchUserList.
		socialListview.setAdapter(userListAdapter);
	}

	public void findWeiboFriends() {
		try {

			// Offline, the load ends at once: message 1 tells the user, 111 shows the lists and 11
			// updates the hints.
			if (online.online()) {
				getFollowsJson();
			} else {
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(111);
				handler.sendEmptyMessage(11);
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * relations is replaced by a new list from the database with the arguments "1" and "".
	 */
	private void findRele() {
		if (!relations.isEmpty()) {
			relations.clear();
		}
		relations = dbHelper.getRelList("1", "");
	}

	/*
	 * sort by name
	 */
	public void listSortByName() {
		Collections.sort(userList, new Comparator<User>() {
			@Override
			public int compare(User one, User other) {
				return one.getName_pinyin().compareTo(other.getName_pinyin());
			}
		});
	}

	/**
	 * Created while the activity is constructed on the UI thread, so each message is handled
	 * there. This lets worker threads and request callbacks change views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// Messages 100 and 101 carry the search text in msg.obj.
				localContacts(msg.obj.toString());
				break;
			case 101:
				localWeiboFriends(msg.obj.toString());
				break;
			case 102:
				contactsEdit.setText("");
				break;
			case 103:
				socialEdit.setText("");
				break;
			case 106:
				// Sent after a saved pair has left both search lists.
				userListAdapter.notifyDataSetChanged();
				psersonListAdapter.notifyDataSetChanged();
				MessageUtils.showCustomMsg(context, "关联成功！");
				break;
			case 108:
				MessageUtils.showCustomMsg(context, "关联失败！");
				break;
			case 109:
				getFollowsJson();
				break;
			case 110:
				while (true) {
					getFollowsJson();
					String json = msg.obj.toString();
					if (json == null) {
						break;
					}
					Users users= JsonTools.fromJson(json, Users.class);
					if (users == null) {
						break;
					}
									userList.addAll(users.getUsers());
					int next = users.getNext_cursor();
					if (next == 0) {
						break;
					}
					cursor = next;
				}
				break;
			case 111:
				// Both adapters are created here, once the friends request has ended with its last
				// page or a failure. So contacts are shown only then.
				userListAdapter = new UserListAdapter(context, searchUserList, socialListview);
				psersonListAdapter = new PersonListAdapter(context, searchContactList);
				personListview.setAdapter(psersonListAdapter);
				socialListview.setAdapter(userListAdapter);
				onLoad();
				removeDialog(DIALOG_KEY);
				break;

			case 220:
				MessageUtils.showCustomMsg(context, "这个用户已经关联过！");
				break;
			case 1:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case 3:
				HandReleActivity.this.socialdelImg.setVisibility(View.VISIBLE);
				break;
			case 4:
				HandReleActivity.this.socialdelImg.setVisibility(View.GONE);
				break;
			case 5:
				HandReleActivity.this.contactsdelImg.setVisibility(View.VISIBLE);
				break;
			case 6:
				HandReleActivity.this.contactsdelImg.setVisibility(View.GONE);
				break;
			case 7:
				showDialog(RELEDIALOG_KEY);
				break;
			case 8:
				removeDialog(RELEDIALOG_KEY);
				break;
			case 9:
				// Sent from the worker thread of the popup button.
				mHandRelePopupWindow.dismiss();
				break;
			case 11:
				// 搜索框提示总数
				HandReleActivity.this.contactsEdit.setHint("通讯录共 "+contactList.size());
				HandReleActivity.this.socialEdit.setHint("新浪微博关注共 "+searchUserList.size());
				break;
			case 112:
				showDialog(DIALOG_KEY);
				break;
			}
		}
	};

	/**
	 * Ends the pull-to-refresh of the friends list.
	 */
	private void onLoad() {
		socialListview.stopRefresh();
	}

	/**
	 * Ends the pull-to-refresh of the contacts list.
	 */
	private void onPLoad() {
		personListview.stopRefresh();
	}

	/**
	 * Scrolls the contacts list to the first row of the touched letter and shows that letter in
	 * the overlay. Selection is index plus one to match the list positions, so index 2 selects
	 * position 3. Removing the pending hide first restarts the one-second delay on each new
	 * letter.
	 */
	private class LetterListViewListener implements OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				personListview.setSelection(position + 1);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1000);
			}
		}

	}

	/**
	 * A Runnable posted on the handler, so the overlay is hidden on the UI thread.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks whether to pair the picked contact with the picked friend. Both buttons only close the
	 * dialog.
	 */
	public void showReleDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle("关联好友");
		dialog.setMessage("是否关联 " + contactPName + " 与微博  " + weiboUname + "？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	// 定义一个方法，专门用来初始化overlay
	public void initOverlay(Context contexts) {

		overlay = (TextView) LayoutInflater.from(contexts).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.GONE);
		try {
			WindowManager windowManager = (WindowManager) contexts.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// The overlay never takes focus, and touches outside it still reach the activity.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			lp.format = PixelFormat.RGBA_8888;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = LayoutParams.WRAP_CONTENT;
			// If adding fails, the overlay stays detached; onDestroy checks for that.
			windowManager.addView(overlay, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class LetterweiboListener implements OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaweiboIndexer.get(s) != null) {
				int position = alphaweiboIndexer.get(s);
				socialListview.setSelection(position + 1);
				overlay.setText(weibosections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1000);
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_KEY: {
			dialog = new ProgressDialog(context);
			((ProgressDialog) dialog).setMessage("正在加载,请稍候...");
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		}
		case RELEDIALOG_KEY: {
			dialog = new ProgressDialog(context);
			((ProgressDialog) dialog).setMessage("正在关联,请稍候...");
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "HandReleActivity------>dbclose");
		// The database is closed before the window and popup are removed.
		dbHelper.Close();
		if (overlay.getParent() != null) {// initOverlay may have failed to add it
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		}
		closeHandRelePopupWindow();
		// The static field is cleared so it does not keep the popup of a finished screen.
		mHandRelePopupWindow = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library sees each time the screen is shown.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
