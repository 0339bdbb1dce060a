/*
 * Lets the user link a phone contact to one of the accounts they follow on Sina Weibo, using a
 * two-page ViewPager: page 0 lists contacts with no relation yet, and page 1 lists follows with no
 * relation yet. GetPersonAndWeiboUserInfoTask reads relations and contacts in the background and
 * starts a paged friends request. Its callback gathers every page before replacing the follow
 * lists, and the refresh button repeats the follow part on a thread pool. Tapping a contact stores
 * it in selectedPerson and opens page 1; confirming a follow saves its status, user and relation
 * through DataHelper on the pool, then takes both rows out of the lists. Work done off the main
 * thread reports back through handler messages, and both searches look up pinyin keys in sorted
 * maps that are rebuilt when the data is loaded.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.MyLetterListView;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.Utils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AddPersonWeiboUserVPActivity extends Activity {
	
	/**
	 * The activity itself, handed to the database helper, dialogs, toasts and both list adapters.
	 */
	private Context context = this;
	
	private static final String TAG = "AddPersonWeiboUserVPActivity";
	
	/** 返回联系人列表按钮 */
	private Button backLinkManBtn;
	/** 刷新关注列表 */
	private Button refreshBtn;
	/** 返回联系人页 */
	private Button backBtn;
	/** 联系人列表 */
	private ListView personlistView;
	/** 关注列表 */
	private ListView weiboUserlv;
	/** 添加多个联系人 */
	private Button addMuchBtn;
	
	/** 联系人查找输入框 */
	private EditText personEdit;
	private ImageView delPEdit;
	/** 微博用户查找输入框 */
	private EditText weiboUserEdit;
	private ImageView delWUEdit;
	
	/**
	 * Filled from shared preferences in onCreate and parsed with Long.parseLong for every friends
	 * request, so a value that is not a number throws before any request is sent.
	 */
	private String sinaUid = "";
	
	/**
	 * Static, so every instance shares it; onCreate reads it before the load task starts because
	 * getFollowsJson builds its FriendshipsAPI from it.
	 */
	private static Oauth2AccessToken accessToken;
	
	public static final int NOTNETWORK = 0;
	
	/**
	 * Values of msg.what for handler; each names the step handleMessage performs on the main
	 * thread when code on another thread or in a callback sends it.
	 */
	private static final int HANDBARNAME = 1;
	private static final int CLEARWEIBOEDITTEXT = 2;
	private static final int SETADAPTER = 3;
	private static final int SHOWDIALOG = 4;
	private static final int CLOSEDIALOG = 5;
	private static final int ADDSUCCESS = 6;
	private static final int ADDLOSE = 7;
	private static final int ADDYET = 8;
	public static final int CMD_STOP_SERVICE = 10;
	private static final int CLEARPERSONEDITTEXT = 11;
	private static final int LISTCHANGE = 12;
	
	
	/**
	 * One id ties showDialog, removeDialog and onCreateDialog to the same loading dialog.
	 */
	private static final int DIALOG_KEY = 1100;
	
	/** 拼音缓存MAP */
	private static SortedMap<String, HashSet<ContactsPerson>> pinyinPersonMap = new TreeMap<String, HashSet<ContactsPerson>>();
	/**
	 * Sorted by key, so autoSearchUser can take every key starting with the typed pinyin through
	 * subMap; each follow is stored under its full pinyin and under its initials. Like
	 * pinyinPersonMap above it is static, and it is cleared in onPreExecute and before each
	 * rebuild.
	 */
	private static SortedMap<String, HashSet<User>> pinyinUserMap = new TreeMap<String, HashSet<User>>();
	
	/** 联系人列表 */
	private List<ContactsPerson> contactList;
	/** 用于除去已有关联联系人的临时列表 */
	private List<ContactsPerson> notReleList;
	/** 搜索结果联系人 */
	private List<ContactsPerson> searchContactList;
	
	/** 关联列表 **/
	private List<Relation> relations;
	/** 所有关注列表 */
	public List<User> userList;
	/** 用于除去已有关联的关注列表 */
	public List<User> releuserList;
	/** Pages of a load or refresh, which replace userList after the last page. */
	private List<User> followPages = new ArrayList<User>();
	/** 搜索结果 */
	public List<User> searchUserList;
	
	/**
	 * Null until onPostExecute builds it, so code that can run earlier, such as the contact search
	 * watcher, checks before using it.
	 */
	public PersonListAdapter psersonListAdapter;
	private UserListAdapter userListAdapter;
	
	/** 联系人列表左侧字母索引 */
	private MyLetterListView letterListView;
	/**
	 * Sized to the contact list; only the index where a new initial letter starts holds that
	 * letter, and the other slots stay null.
	 */
	private String[] personSections;	
	/**
	 * Maps an initial letter to the index of the first contact with it; filled by the
	 * PersonListAdapter constructor and read by LetterListViewListener.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private TextView linkOverlay;
	/**
	 * A Runnable, not a thread: it is posted on handler to hide linkOverlay after a delay.
	 */
	private LinkOverlayThread linkOverlayThread;
	
	/**
	 * The contact tapped on page 0; HANDBARNAME shows its name, and the add confirmation links it
	 * to the chosen follow.
	 */
	private ContactsPerson selectedPerson;
	
	private TextView topBarTex;
	
	/** DataHelper */
	private DataHelper dbHelper;
	
	/**
	 * Cursor for the next friends page. Zero marks both the first page and the end of the list,
	 * and the failure callbacks and the parsing catch set it back to zero.
	 */
	private int cursor = 0;
	/**
	 * Number of users asked for in each friends request.
	 */
	private int sinaFriendCount = 200;
	/** friends 接口的 trim_status 参数 */
	private boolean trim_status = false;
	
	/**
	 * Used by both list touch listeners to hide the soft keyboard.
	 */
	private InputMethodManager imm = null;
	
	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	/** Tab页面列表 */
	private List<View> views = new ArrayList<View>();
	/** Tab组件 */
	private View personView, weiboUserView;
	
	/** 动画图片偏移量 */
	private int offset = 0;
	/** 当前页卡编号 */
	private int currIndex = 0;
	/** 动画图片宽度 */
	private int bmpW;
	
	/**
	 * Checked by findWeiboFriends before any friends request is made.
	 */
	private CheckNetwork online = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_person_weibo_vp);
		
		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// initUi only registers listeners that read the lists later, so it can run before the
		// lists are created below; the pager it needs comes from the layout set above.
		initUi();
		
		alphaIndexer = new HashMap<String, Integer>();	
		
		contactList = new ArrayList<ContactsPerson>();
		notReleList = new ArrayList<ContactsPerson>();
		searchContactList = new ArrayList<ContactsPerson>();
		relations = new ArrayList<Relation>();
		userList = new ArrayList<User>();		
		searchUserList = new ArrayList<User>();
		// The adapter keeps this list object, so later code clears and refills searchUserList
		// instead of assigning a new list, and notifyDataSetChanged then shows the change.
		userListAdapter = new UserListAdapter(context, searchUserList);	
		
		linkOverlayThread = new LinkOverlayThread();
		// Builds the letter overlay window before the list can be touched.
		initOverlay();
		
		// Starts the load; the loading dialog opens in onPreExecute and SETADAPTER closes it.
		new GetPersonAndWeiboUserInfoTask().execute("");
	}
	
	//初始化
	private void initUi(){
		// Both pages are inflated once and kept in views; MyPagerAdapter adds and removes these
		// same objects, index 0 for contacts and index 1 for follows.
		personView = getLayoutInflater().inflate(R.layout.add_person, null);
		weiboUserView = getLayoutInflater().inflate(R.layout.add_weibo_user, null);
		views.add(personView);
		views.add(weiboUserView);
		
	    vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		myAdapter = new MyPagerAdapter();
        vp.setAdapter(myAdapter);  
        vp.setCurrentItem(0);     
        vp.setOnPageChangeListener(new MyOnPageChangeListener());
		
		addMuchBtn = (Button)personView.findViewById(R.id.add_person_top_bar_add_btn);
		addMuchBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Opens HandReleActivity while this screen stays on the back stack.
				startActivity(new Intent(context, HandReleActivity.class));
			}
		});
		
		backLinkManBtn = (Button)personView.findViewById(R.id.add_person_top_bar_back_btn);
		backLinkManBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		
		personlistView = (ListView)personView.findViewById(R.id.add_person_lv);
		//添加头部控件
		personlistView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.linkman_list_hand, null), null, false);
		personlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,final int position, long id) {
				selectedPerson = null;
				// Position 0 is the header added above, which takes no clicks, so list indexes are
				// one less than positions.
				selectedPerson = searchContactList.get(position-1);
				// handleMessage then writes the contact's name in page 1's top bar and switches to
				// page 1.
				handler.sendEmptyMessage(HANDBARNAME);
			}
			
		});
		
		personlistView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//关闭键盘
				if(getCurrentFocus() != null&&getCurrentFocus().getWindowToken() != null){
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});
		
		letterListView = (MyLetterListView)personView.findViewById(R.id.add_person_LetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		
		delPEdit = (ImageView)personView.findViewById(R.id.linkman_edit_del);
		delPEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEARPERSONEDITTEXT empties the field on the main thread; the watcher below then
				// restores the full contact list.
				handler.sendEmptyMessage(CLEARPERSONEDITTEXT);
			}
		});
		
		personEdit = (EditText)personView.findViewById(R.id.linkman_info_edit);
		//联系人过滤搜索框监视
		personEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String searchText = String.valueOf(s);
				// The clear icon is shown only while there is text to clear.
				if(!searchText.equals("")){
					delPEdit.setVisibility(View.VISIBLE);
				}else{
					delPEdit.setVisibility(View.GONE);
				}
				// Text watchers are called on the main thread, where runOnUiThread runs the action
				// at once, so the search has finished before this callback returns.
				runOnUiThread(new Runnable() {								
					@Override
					public void run() {
						localContacts(searchText);
						// The adapter comes in onPostExecute; typing may come first.
						if(psersonListAdapter != null){
							psersonListAdapter.notifyDataSetChanged();
						}
					}
				});
			}	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			@Override
			public void afterTextChanged(Editable s) {						
			}
		});	
		
		topBarTex = (TextView)weiboUserView.findViewById(R.id.weibo_user_top_bar_tex);
		
		refreshBtn = (Button) weiboUserView.findViewById(R.id.weibo_user_top_bar_rf_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// MyRunnable reads relations from the database and starts the friends request off
				// the main thread.
				ThreadPoolUtils.execute(new MyRunnable());
				
			}
		});
		backBtn = (Button) weiboUserView.findViewById(R.id.weibo_user_top_bar_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the contact page without finishing the activity.
				vp.setCurrentItem(0);
				
			}
		});
		weiboUserlv = (ListView) weiboUserView.findViewById(R.id.weibo_user_lv);
		// Same header as the contact list; it takes no clicks and shifts every position by one.
		weiboUserlv.addHeaderView(LayoutInflater.from(this).inflate(R.layout.linkman_list_hand, null), null, false);
		weiboUserlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the header row, which takes no clicks, hence the minus one.
				final User user = searchUserList.get(position-1);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.icon);
				builder.setTitle("确定要添加 "+user.getScreen_name()+"？");
				builder.setMessage("添加后你将可以查看Ta的最新动态!");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// selectedPerson is set by tapping a contact on the first page; without one,
						// confirming does nothing. The database work runs on the thread pool, and
						// its results come back as handler messages.
						if(selectedPerson != null){
							Runnable addRunnable = new Runnable() {
								@Override
								public void run() {
									//此联系人变更关联，先删除以前的关联和对应微博用户相关信息
									boolean isHaveRecContactRelation = dbHelper.isHaveRecContactRelation(selectedPerson.getId());
									if(isHaveRecContactRelation){
										// The ids are read while the relation still exists, before
										// delRelation runs; element 0 goes to delWeiboUser and
										// element 1 to delWeiboStatus.
										String[] ids = dbHelper.getUserIdAndSidByContactId(String.valueOf(selectedPerson.getId()));
										dbHelper.delRelation(selectedPerson.getId());
										dbHelper.delWeiboUser(ids[0]);
										dbHelper.delWeiboStatus(ids[1]);
										addRelUserInfo(selectedPerson, user);
									//没有关联过才进行添加，Toast处理重复添加情况
									}else{
										boolean isHaveWeiboRelation = dbHelper.isHaveWeiboRelation(String.valueOf(user.getId()));
										// The && skips the contact query once the follow's id
										// already has a relation; if either check is true, ADDYET
										// is sent and nothing is saved. For example, a follow
										// linked to some other contact stops here even when this
										// contact has no link.
										boolean isHaveContactRelation = !isHaveWeiboRelation && dbHelper.isHaveContactRelation("",selectedPerson.getId());
										boolean isAddYet = false;
										if(isHaveWeiboRelation||isHaveContactRelation){
											isAddYet = true;
										}
										if(!isAddYet){
											addRelUserInfo(selectedPerson, user);
										}else{
											handler.sendEmptyMessage(ADDYET);
										}
									}	
								}
							};
							// Runs on the pool, so addRelUserInfo's database calls stay off the
							// main thread; outcomes return as ADDSUCCESS, ADDLOSE or ADDYET.
							ThreadPoolUtils.execute(addRunnable);	
						}
					}
					
				});
				// The negative button has no action; the dialog dismisses itself when it is
				// pressed.
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {//销毁弹出框
					@Override
					public void onClick(DialogInterface dialog, int which) {
													
					}
				});
				builder.create().show();
			}
		});
		
		weiboUserlv.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//关闭键盘
				if(getCurrentFocus() != null&&getCurrentFocus().getWindowToken() != null){
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				return false;
			}
		});
		
		delWUEdit = (ImageView)weiboUserView.findViewById(R.id.linkman_edit_del);
		delWUEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(CLEARWEIBOEDITTEXT);
			}
		});
		
		weiboUserEdit = (EditText)weiboUserView.findViewById(R.id.linkman_info_edit);
		//搜索框监听，过滤微博用户
		weiboUserEdit.addTextChangedListener(new TextWatcher() {					
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String searchText = String.valueOf(s);
				if(!searchText.equals("")){
					delWUEdit.setVisibility(View.VISIBLE);
				}else{
					delWUEdit.setVisibility(View.GONE);
				}
				
				runOnUiThread(new Runnable() {								
					@Override
					public void run() {
						localWeiboFriends(searchText);
						userListAdapter.notifyDataSetChanged();
					}
				});
			}
					
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
					
			@Override
			public void afterTextChanged(Editable s) {						
			}
		});	
		
	}
	
	/**
	 * 初始化提示层
	 * */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(context);
		linkOverlay = (TextView) inflater.inflate(R.layout.overlay, null);
		linkOverlay.setVisibility(View.GONE);
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// Not focusable and not touch modal, so the overlay neither takes input focus nor
			// blocks touches outside it from reaching the activity below.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			lp.format = PixelFormat.RGBA_8888;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Added as a separate window; if this throws, the overlay is never attached and the
			// parent check in onDestroy skips its removal.
			windowManager.addView(linkOverlay, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces relations with the database's list; the clear only empties the old list object
	 * before the field points at the new one. findContacts, localWeiboFriends and the follow
	 * filter in getFollowsJson read the result.
	 */
	private void findRele(){
		if(!relations.isEmpty()){
			relations.clear();
		}
		//已关联用户
		relations = dbHelper.getRelList("1","");
	}
	
	/**
	 * 获取所有联系人列表
	 * */
	private void findContacts(){
		if(!notReleList.isEmpty()){
			notReleList.clear();
		}
		// Appends rather than replaces; onPreExecute empties contactList first, so a fresh load
		// does not duplicate contacts.
		contactList.addAll(ContactsPersonUtils.getAllContactsInfo(context,""));
		//借助notReleList临时副本从contactList中除去已关联的联系人
		notReleList.addAll(contactList);
		for(ContactsPerson p:notReleList){
			for(Relation r:relations){
				if(p.getId().equals(r.getContact_id())){
					contactList.remove(p);
				}
			}
		}
		// Runs after the filtering, so only contacts without a relation get pinyin keys;
		// searchContactList then starts as the full remaining list.
		initPinyinPersonMap();
		searchContactList.addAll(contactList);
	}
	
	/**
	 * 筛选联系人
	 * @param input
	 * */
	private void localContacts(String input){
		if(!searchContactList.isEmpty()){
			searchContactList.clear();
		}
		// For empty input autoSearchPerson returns contactList itself, and copying it here keeps
		// later clears of searchContactList from touching contactList.
		searchContactList.addAll(autoSearchPerson(input));
	}
	
	/**
	 * 存储联系人拼音缓存
	 * */
	private void initPinyinPersonMap(){
		String name;
		List<ContactsPerson> plist = new ArrayList<ContactsPerson>();
		if(contactList==null||contactList.size()==0){
			return;
		}
		for (ContactsPerson p : contactList) {
			name = p.getName();
			String pinyin = "";
			String firstChars = "";
			// Each character is converted on its own, and a character with no pinyin keeps itself,
			// so subp is never empty and substring(0,1) is valid. A name whose characters give
			// zhang and san yields the keys zhangsan and zs.
			for(int i=0,size=name.length(); i<size; i++){
				String subs = name.substring(i, i+1);
				String subp = Pinyin4jUtil.getPinYin(subs);
				if(subp==null||"".equals(subp)){
					subp = subs;
				}
				String firstChar = subp.substring(0,1);
				pinyin += subp;
				firstChars += firstChar; 
			}
			plist.add(p);
			addpToMap(pinyin, p);
			addpToMap(firstChars, p);
		}
		// contactList is refilled from plist in the same order.
		contactList.clear();
		contactList.addAll(plist);
	}
	
	/**
	 * 加入拼音缓存
	 * @param key
	 * @param p
	 * */
	private void addpToMap(String key,ContactsPerson p){
		// A new set is created for an unseen key; for a known key put stores the same set again,
		// which leaves the map unchanged.
		HashSet<ContactsPerson> personSet = pinyinPersonMap.get(key);
		if(personSet==null){
			personSet = new HashSet<ContactsPerson>();
		}
		personSet.add(p);
		pinyinPersonMap.put(key,personSet);
	}
	
	/**
	 * 联系人拼音搜索
	 * @param input
	 * @return List<ContactsPerson>
	 * */
	private List<ContactsPerson> autoSearchPerson(String input) {
		// Empty or null input returns contactList itself, not a copy.
		if(input==null||"".equals(input)){
			return contactList;
		}
		// The input is converted too, so typed characters and typed pinyin both compare against
		// pinyin keys.
		String inputCode = Pinyin4jUtil.getPinYin(input);
		List<ContactsPerson> result = new ArrayList<ContactsPerson>();
		// subMap from inputCode up to inputCode followed by the highest char holds the keys that
		// start with inputCode, because the TreeMap orders keys by string comparison; for input zs
		// it takes zs and any longer key that begins with zs.
		SortedMap<String, HashSet<ContactsPerson>> prefixMatches = pinyinPersonMap.subMap(inputCode, inputCode + '\uffff');	
		for (Iterator<Map.Entry<String, HashSet<ContactsPerson>>> iter = prefixMatches.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, HashSet<ContactsPerson>> entry = iter.next();
			HashSet<ContactsPerson> personSet = entry.getValue();
			for (ContactsPerson p : personSet) {
				if (!result.contains(p)) {
					result.add(p);
				}
			}
		}
		 // A second pass adds keys that contain inputCode anywhere, after the prefix matches, and
		 // contains keeps each person once; input san finds zhangsan here.
		 for(String pinyin: pinyinPersonMap.keySet()){
	            if(pinyin.indexOf(inputCode)!=-1){
	                HashSet<ContactsPerson> personSet = pinyinPersonMap.get(pinyin);
	                for(ContactsPerson p: personSet){
	                    if(!result.contains(p)){
	                        result.add(p);
	                    }
	                }
	            }
	     }
		return result;
	}
	
	/**
	 * Runs on a pool thread from the add confirmation. The saves go in the order status, user,
	 * relation, and each runs only when the one before it returned something other than -1, so a
	 * relation is only written after its user and status.
	 */
	private void addRelUserInfo(final ContactsPerson person,final User user){
		Status status = null;
		if(user!=null&&user.getStatus()!=null){
			status = user.getStatus();
		}
		long statusResult = -1 ;
		long userResult = -1;
		long relationResult = -1;
		
		//保存微博信息
		if(status!=null){
			statusResult = dbHelper.saveWeiboStatus(status);
		}
		//保存微博用户信息
		if(statusResult != -1){
			// The avatar file name comes from the large avatar URL and becomes a .jpg path under
			// the Weibo picture directory; sid ties the saved user to the status saved above.
			String userImgName = Utils.urlToFileName(user.getAvatar_large());
			user.setUser_img_path(Setting.SDPATH+Setting.WEIBO_PICTURE_DIR_PATH+userImgName+".jpg");
			user.setSid(status.getId());		
			userResult = dbHelper.saveWeiboUser(user);
			//保存关联信息
			if(userResult != -1){
				Date now = new Date();
				Relation relation = new Relation(person.getId(),person.getName(),person.getPhone(), person.getSort_key(),user.getId(),1,now,now,now,0, 1,0,0,0);
				relationResult = dbHelper.saveRelation(relation);
			}
			if(relationResult != -1){
				// Taking the pair out of the visible lists, on the main thread that reads them,
				// makes both rows vanish when ADDSUCCESS refreshes the adapters. The contact also
				// leaves contactList and the pinyin map, so a later search does not bring it back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						searchUserList.remove(user);
						searchContactList.remove(person);
						contactList.remove(person);
						for(HashSet<ContactsPerson> personSet : pinyinPersonMap.values()){
							personSet.remove(person);
						}
						handler.sendEmptyMessage(ADDSUCCESS);
					}
				});
			}else{
				// Sent when the status was saved but the user save or the relation save returned
				// -1.
				handler.sendEmptyMessage(ADDLOSE);
			}
		}
	}
	
	/**
	 * The friends arrive in the listener inside getFollowsJson, which sends SETADAPTER. Without a
	 * connection NOTNETWORK is sent, then SETADAPTER to show the contacts and close the dialog.
	 */
	public void findWeiboFriends(){
		// Anything thrown here, such as by parsing sinaUid, is only logged.
		try{
			if (online.online()) {
				getFollowsJson();
			}else{
				handler.sendEmptyMessage(NOTNETWORK);
				handler.sendEmptyMessage(SETADAPTER);
			}
		}catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 存储微博好友拼音缓存
	 * */
	private void initPinyinUserMap(){
		String name;
		List<User> ulist = new ArrayList<User>();
		if(userList==null||userList.size()==0){
			return;
		}
		for (User u : userList) {
			name = u.getScreen_name();
			// Follows without a screen name get no keys and are not put in ulist, so the refill
			// below drops them from userList.
			if(name==null||"".equals(name)){
				continue;
			}
			String pinyin = "";
			String firstChars = "";
			for(int i=0,size=name.length(); i<size; i++){
				String subs = name.substring(i, i+1);
				String subp = Pinyin4jUtil.getPinYin(subs);
				if(subp==null||"".equals(subp)){
					subp = subs;
				}
				String firstChar = subp.substring(0,1);
				pinyin += subp;
				firstChars += firstChar; 
			}
			// The full pinyin is also stored on the User itself.
			u.setName_pinyin(pinyin);
			ulist.add(u);
			
			
			addToMap(pinyin, u);
			addToMap(firstChars, u);
		}
		userList.clear();
		userList.addAll(ulist);
	}
	
	/**
	 * 加入拼音缓存
	 * @param key
	 * @param u
	 * */
	private void addToMap(String key,User u){
		HashSet<User> userSet = pinyinUserMap.get(key);
		if(userSet==null){
			userSet = new HashSet<User>();
		}
		userSet.add(u);
		pinyinUserMap.put(key,userSet);
	}
	
	/**
	 * 微博好友拼音搜索
	 * @param input
	 * @return List<User>
	 * */
	private List<User> autoSearchUser(String input) {
		// Same two-pass lookup as autoSearchPerson, over the follow map; empty or null input
		// returns userList itself.
		if(input==null||"".equals(input)){
			return userList;
		}
		String inputCode = Pinyin4jUtil.getPinYin(input);
		List<User> result = new ArrayList<User>();
		SortedMap<String, HashSet<User>> prefixMatches = pinyinUserMap.subMap(inputCode, inputCode + '\uffff');	
		for (Iterator<Map.Entry<String, HashSet<User>>> iter = prefixMatches.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, HashSet<User>> entry = iter.next();
			HashSet<User> userSet = entry.getValue();
			for (User u : userSet) {
				if (!result.contains(u)) {
					result.add(u);
				}
			}
		}
		 for(String pinyin: pinyinUserMap.keySet()){
	            if(pinyin.indexOf(inputCode)!=-1){
	                HashSet<User> userSet = pinyinUserMap.get(pinyin);
	                for(User u: userSet){
	                    if(!result.contains(u)){
	                        result.add(u);
	                    }
	                }
	            }
	     }
		return result;
	}
	
	private void localWeiboFriends(String input){		
		// Reads relations again on every keystroke, so a follow linked since the last load is
		// filtered out; searchUserList is refilled in place because the adapter holds it.
		findRele();
		searchUserList.clear();
		searchUserList.addAll(autoSearchUser(input));
		//临时对searchUserList除去已关联用户			
		releuserList = new ArrayList<User>();
		releuserList.addAll(searchUserList);
		for(User u:releuserList){
			for(Relation r:relations){
				if(r.getSite_uid()==u.getId()){
					searchUserList.remove(u);
				}
			}
		}
	}
	
	private void getFollowsJson() {
		// A new API object for each page, built from the static token.
		FriendshipsAPI fAPI = new FriendshipsAPI(accessToken);
		// Fetches one page of sinaFriendCount users from cursor onward. onComplete calls this
		// again with the next cursor until it is 0, so every page is in followPages before it
		// replaces userList. A failed request says so, starts the next one from the first page
		// again, and SETADAPTER shows the follows kept so far and closes the dialog.
		fAPI.friends(Long.parseLong(sinaUid),sinaFriendCount,cursor,trim_status,new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				// Resetting the cursor makes the next load or refresh start from the first page.
				cursor = 0;
				handler.sendEmptyMessage(NOTNETWORK);
				handler.sendEmptyMessage(SETADAPTER);
				Log.e(TAG, e.getMessage());
			}
			@Override
			public void onError(WeiboException e) {
				cursor = 0;
				MessageUtils.showTaskQueueMsg(e.getMessage(), context);
				handler.sendEmptyMessage(SETADAPTER);
				Log.e(TAG, e.getMessage());
			}
			@Override
			public void onComplete(final String response) {
				// The lists change on the main thread, where the adapter and the search read them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							// A parsing error, or a null result whose getNext_cursor call then
							// throws, ends in the catch below.
							Users users = JsonTools.fromJson(response, Users.class);
							// A first page starts the gathering again.
							if(cursor == 0){
								followPages.clear();
							}
							if(users != null)
							{
								followPages.addAll(users.getUsers());
							}
							// With three pages, for example, the first two responses give non-zero
							// cursors and each calls getFollowsJson again; the third gives zero
							// and replaces userList.
							cursor = users.getNext_cursor();
							if(cursor == 0)
							{
								// Reached only after the last page, when followPages holds every followed
								// user. The copy lets related users be removed while iterating.
								userList.clear();
								userList.addAll(followPages);
								releuserList = new ArrayList<User>();
								releuserList.addAll(userList);
								for(User u:releuserList){
									for(Relation r:relations){
										if(r.getSite_uid()==u.getId()){
											userList.remove(u);
										}
									}
								}
								// Cleared before rebuilding, so follows no longer listed, or now
								// linked, lose their keys.
								pinyinUserMap.clear();
								initPinyinUserMap();
								// Refilled in place because the adapter holds this list.
								searchUserList.clear();
								searchUserList.addAll(userList);
								handler.sendEmptyMessage(SETADAPTER);
							}else{
								// Requests the next page from the main thread; its response comes
								// back through this same callback.
								getFollowsJson();
							}
						} catch(Exception e){
							e.printStackTrace();
							// Reset so the next load starts at the first page; SETADAPTER closes
							// the dialog over whatever the lists hold.
							cursor = 0;
							handler.sendEmptyMessage(SETADAPTER);
						}
					}
				});
			}		
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message is handled
	 * there, where views may be touched.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NOTNETWORK:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case HANDBARNAME:
				// selectedPerson is the contact tapped just before HANDBARNAME was sent.
				topBarTex.setText("选择'"+selectedPerson.getName()+"'的微博");
				vp.setCurrentItem(1);
				break;
			case CLEARWEIBOEDITTEXT:
				// Empty text fires the follow search watcher, which lists every follow in userList
				// again.
				weiboUserEdit.setText("");
				break;
			case SETADAPTER:
				// psersonListAdapter is still null if this arrives before onPostExecute, which
				// then attaches it. Sent at the end of every load, refresh and failure, so it also
				// updates the hint counts and closes the dialog.
				personlistView.setAdapter(psersonListAdapter);
				weiboUserlv.setAdapter(userListAdapter);
				// The letter index is shown only when there are contacts to jump to.
				if(!contactList.isEmpty()){
					letterListView.setVisibility(View.VISIBLE);
				}
				weiboUserEdit.setHint("新浪微博关注共 "+searchUserList.size());
				personEdit.setHint(" 通讯录共"+contactList.size()+"位");
				removeDialog(DIALOG_KEY);
				break;	
			case SHOWDIALOG:		
				showDialog(DIALOG_KEY);
				break;
			case CLOSEDIALOG:
				removeDialog(DIALOG_KEY);
				break;	
			case ADDSUCCESS:
				MessageUtils.showCustomMsg(context, "添加成功！");
				// Both adapters hold the lists that addRelUserInfo just shortened, so these calls
				// drop the linked rows before the pager returns to the contact page.
				userListAdapter.notifyDataSetChanged();
				psersonListAdapter.notifyDataSetChanged();
				vp.setCurrentItem(0);
				break;
			case ADDLOSE:
				MessageUtils.showCustomMsg(context, "添加失败！");
				break;
			case ADDYET:
				MessageUtils.showCustomMsg(context, "这个用户已经关联过！");
				break;
			case CLEARPERSONEDITTEXT:
				// Empty text fires the contact watcher, which restores the full list; this case
				// falls into default, which only breaks.
				personEdit.setText("");
			default:
				break;	
			}
		}
	};
	
	/**
	 * Uses the View-based PagerAdapter callbacks over the two stored page views, with each page's
	 * key being the view itself.
	 */
	class MyPagerAdapter extends PagerAdapter{
    	@Override  
        public void destroyItem(View container, int position, Object arg2) {  
    		Log.d(TAG, "destroyItem");
            ((ViewPager) container).removeView(views.get(position));  
        }  
  
        @Override  
        public void finishUpdate(View arg0) { 
        	Log.d(TAG, "finishUpdate");
        }  
  
        @Override  
        public int getCount() {  
        	Log.d(TAG, "getCount");
            return views.size();  
        }  
  
        @Override  
        public Object instantiateItem(View container, int position) {
        	Log.d(TAG, "instantiateItem");
            ((ViewPager) container).addView(views.get(position), 0);  
            return views.get(position);  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
        	Log.d(TAG, "isViewFromObject");
            return view == object;  
        }  
  
        @Override  
        public void restoreState(Parcelable arg0, ClassLoader arg1) { 
        	Log.d(TAG, "restoreState");
        }  
  
        @Override  
        public Parcelable saveState() { 
        	Log.d(TAG, "saveState");
            // No state is saved, so restoreState has nothing to restore.
            return null;  
        }  
  
        @Override  
        public void startUpdate(View arg0) { 
        	Log.d(TAG, "startUpdate");
        }           
    }     
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * one and two are computed once, from offset and bmpW as they are when initUi creates this
		 * listener.
		 */
		int one = offset * 2 +bmpW;
        int two = one * 2;
		@Override
		public void onPageSelected(int position) {
			// The start x comes from currIndex, the page being left, and the end x from the page
			// chosen; leaving page 1 for page 0 slides from one to 0.
			Animation animation = null;             
            switch (position) {  
            case 0:{
            	 if (currIndex == 1)  
                 {
                	 animation = new TranslateAnimation(one, 0, 0, 0);  
                 }else if (currIndex == 2)  
                 {
                	 animation = new TranslateAnimation(two, 0, 0, 0);
                 }
            	 break;
            	 
            }                         
            case 1:{
            	if (currIndex == 0)  
                { 
                	   animation = new TranslateAnimation(offset, one, 0, 0);               
                }else if (currIndex == 2)  
                {  
                	  animation = new TranslateAnimation(two, one, 0, 0);
                }
                break;  
            }
            default:
            	break;
            }
            // Stored so the next page change starts from this page.
            currIndex = position;
            animation.setFillAfter(true);
            animation.setDuration(500);
			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
		
	}
	
	private class GetPersonAndWeiboUserInfoTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			// Lists are emptied first because findContacts only appends, and a failed friends
			// request leaves the follows lists as they are.
			showDialog(DIALOG_KEY);
			contactList.clear();
			searchContactList.clear();
			userList.clear();
			searchUserList.clear();
			pinyinUserMap.clear();
			pinyinPersonMap.clear();
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs in the background in this order: relations first, since findContacts and the
			// follow filter read them. findWeiboFriends only starts the request, and the follows
			// arrive later through its callback.
			findRele();
			findContacts();
			findWeiboFriends();
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String results) {
			// Built on the main thread after the background load, over the searchContactList that
			// findContacts filled. Attached here too, since SETADAPTER may come first or not at all.
			psersonListAdapter = new PersonListAdapter(context,searchContactList);
			personlistView.setAdapter(psersonListAdapter);
			
			
		}
	}
	
	/**
	 * 字母过滤事件监听
	 * */
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener{

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no contact are ignored. setSelection adds one for the header row, so
			// the first contact under a letter at index 5 is list position 6.
			if(alphaIndexer.get(s) != null){
				int position = alphaIndexer.get(s);
				personlistView.setSelection(position+1);
				linkOverlay.setText(personSections[position]);
				linkOverlay.setVisibility(View.VISIBLE);
				// Dropping the pending hide before posting a new one makes the overlay disappear
				// one second after the last letter touched.
				handler.removeCallbacks(linkOverlayThread);
				handler.postDelayed(linkOverlayThread, 1000);
			}
		}
		
	}
	
	/**
	 * 通讯录左侧字母提示线程
	 * */
	private class LinkOverlayThread implements Runnable {

		@Override
		public void run() {
			// Posted on handler, so it runs on the main thread.
			linkOverlay.setVisibility(View.GONE);
		}
		
	}
	
	//刷新关注列表任务
	private class MyRunnable implements Runnable{

		@Override
		public void run() {
			// The follows shown stay until the request callback has every new page.
			handler.sendEmptyMessage(SHOWDIALOG);
			// Relations are read again so follows linked since the last load are filtered out.
			findRele();
			findWeiboFriends();
			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog waitingDialog;
		switch (id) {
			case DIALOG_KEY:
				waitingDialog = new ProgressDialog(context);
				waitingDialog.setMessage("正在加载,请稍候...");
				waitingDialog.setIndeterminate(true);
				// Cancelable, so pressing back dismisses the dialog, and nothing here stops the
				// request still running.
				waitingDialog.setCancelable(true);
				dialog = waitingDialog;
				break;
			default:
				break;
		}
			// Any other id returns null.
			return dialog;
	}

	/**
	 * 联系人列表
	 * */		
	public class PersonListAdapter extends BaseAdapter{
		
		private static final String TAG = "PersonListAdapter";
		private Context context;                        //运行上下文
		private List<ContactsPerson> list;               //联系人信息集合
		protected LayoutInflater mInflater;       //视图容器
		private ImageDownloader imageDownloader;//图片下载
		
		
		public PersonListAdapter(Context context, List<ContactsPerson> list) {
			this.context = context;	
			this.list = list;
			mInflater = LayoutInflater.from(context);
			imageDownloader = ImageDownloader.getInstance(context);
						
			//根据list确定personSections的大小
			int j = list.size();
			personSections = new String[j];
			for (int i = 0; i < j; i++) {
				String pinyin = list.get(i).getSort_key();
				String currentStr = Utils.getAlpha(pinyin);
				String previousStr = (i - 1) >= 0 ? Utils.getAlpha(list.get(i - 1).getSort_key()) : " ";
				if (!previousStr.equalsIgnoreCase(currentStr)) {
					String letter = Utils.getAlpha(pinyin);
					alphaIndexer.put(letter, i);
					personSections[i] = letter;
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
			// Rows are reused through ViewHolder tags, so every field set below must be set on
			// every call.
			if (convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.person_item, null);
				holder.personNameTv = (TextView)convertView.findViewById(R.id.person_name_tv);
				holder.alpha = (TextView)convertView.findViewById(R.id.person_alpha);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ContactsPerson info = list.get(position);
			
			holder.personNameTv.setText(info.getName());
			
			// Same comparison as the constructor, so a letter header shows on exactly the rows
			// that alphaIndexer points to.
			String currentStr = Utils.getAlpha(list.get(position).getSort_key());
			String previousStr = (position - 1) >= 0 ? Utils.getAlpha(list.get(position - 1).getSort_key()) : " ";
			if (!previousStr.equalsIgnoreCase(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}	

		private class ViewHolder{
			public TextView alpha;
			public TextView personNameTv;
			public Button addBtn;

			
		}
	}
	
    /**
     * 新浪微博关注列表 
     * */
	public class UserListAdapter extends BaseAdapter {
		
		private Context context;                        //运行上下文
		private List<User> list;               //微博用户信息集合
		protected LayoutInflater mInflater;       //视图容器
		private ImageDownloader imageDownloader;//图片下载
		
		
		public UserListAdapter(Context context, List<User> list) {
			this.context = context;										
			this.list = list;
			mInflater = LayoutInflater.from(context);
			imageDownloader = ImageDownloader.getInstance(context);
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
			if (convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.weibo_user_item, null);
				holder.userFriendsName = (TextView)convertView.findViewById(R.id.weibo_user_name_tv);
				holder.userRemarkTv = (TextView)convertView.findViewById(R.id.weibo_user_remark_tex);
				holder.userFriendsImg = (ImageView)convertView.findViewById(R.id.weibo_user_thumb_img);
				holder.userSexImg = (ImageView)convertView.findViewById(R.id.weibo_user_gender_img);
				holder.userLocationTv = (TextView)convertView.findViewById(R.id.weibo_user_location_tex);
				holder.userDescribeTv = (TextView)convertView.findViewById(R.id.weibo_user_describe_tex);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			User info = list.get(position);
			holder.userFriendsName.setText(info.getScreen_name());			
			// The remark and its parentheses appear only when the remark is non-empty; otherwise
			// the text is cleared, since the row may be reused.
			if(info.getRemark()!=null&&!"".equals(info.getRemark())){
				holder.userRemarkTv.setText("("+info.getRemark()+")");
			}else{
				holder.userRemarkTv.setText("");
			}
			holder.userLocationTv.setText(info.getLocation());
			holder.userDescribeTv.setText(info.getDescription());
			
			// Only f selects the female icon; any other value, or null, selects the other one.
			if(info.getGender()!=null&&info.getGender().equals("f")){
				holder.userSexImg.setImageResource(R.drawable.list_item_w);
			}else{
				holder.userSexImg.setImageResource(R.drawable.list_item_m);
			}
						
			// A recycled row shows the placeholder until its own avatar comes, and an avatar is only
			// requested when the URL is neither null nor empty.
			holder.userFriendsImg.setImageResource(R.drawable.user_photo);
			if (!"".equals(info.getAvatar_large())&&info.getAvatar_large() !=null) {
				MyContactsApp.mPhotoBitmap.display(holder.userFriendsImg, info.getAvatar_large());
			}	
			
			return convertView;
		}
		
		public class ViewHolder {
			public TextView userFriendsName,userRemarkTv;
			public ImageView userFriendsImg,userSexImg;
			public TextView userLocationTv;
			public TextView userDescribeTv;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent records this screen's sessions.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The letter overlay is a window of its own, added in initOverlay unless that failed.
		if (linkOverlay.getParent() != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(linkOverlay);
		}
		super.onDestroy();
	}
}
