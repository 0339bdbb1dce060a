/*
 * Matches phone contacts with the Weibo accounts the user follows and saves the matches as
 * recommended relations. Each start registers a command receiver and runs doJob on a new thread,
 * which reads all contacts and asks for the first page of followed users. The service is its own
 * request listener, so onComplete appends each page and asks for the next with the returned cursor
 * until it is 0. Then intelligentPairs compares names and remarks, saveReleUser stores post, user
 * and relation, a broadcast reports whether anything new was saved, counts go out as analytics
 * events and the service stops.
 */
package com.lanvania.contact.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendService extends Service implements RequestListener {
	private Context context = this;
	/**
	 * Static, but read again from the token keeper each time the service is created.
	 */
	private static Oauth2AccessToken accessToken;
	private DataHelper dbHelper;
	/**
	 * Parsed as a long for every friends request.
	 */
	private String sinaUid = "";
	private List<ContactsPerson> personList;
	private List<Relation> relations;
	private List<User> userList;
	/**
	 * Cursor of the next page; 0 asks for the first page, and a returned 0 ends the paging.
	 */
	private int cursor = 0;
	/**
	 * Page size asked for on each friends request.
	 */
	private int sinaFriendCount = 50;
	private boolean trim_status = false;
	/**
	 * Cleared only by CommandReceiver; onComplete checks it before touching any data.
	 */
	boolean isRunning = true;
	/**
	 * Built from the stored relations at the start of intelligentPairs; maps a Weibo user id to a
	 * contact id, used to skip pairs already related.
	 */
	private Map<Long, String> relMap;
	private CheckNetwork online = null;
	/**
	 * Set once any relation is saved in this run and sent in the final broadcast.
	 */
	boolean isHaveNew = false;
	
	@Override
	public void onCreate() {
		cmdReceiver = new CommandReceiver();
		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);

		userList = new ArrayList<User>();
		personList = new ArrayList<ContactsPerson>();
		relations = new ArrayList<Relation>();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter filter = new IntentFilter();
		// The receiver listens for this action, which carries the cmd extra read in
		// CommandReceiver.
		filter.addAction("com.lanvania.contact.service.RecommendService");
		registerReceiver(cmdReceiver, filter);
		doJob();
		return super.onStartCommand(intent, flags, startId);
	}

	public void doJob() {
		// Reading contacts and starting the request run off the main thread; later pages are
		// requested from onComplete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				personList.addAll(ContactsPersonUtils.getAllContactsInfo(context, ""));
				findWeiboFriends();
			}
		}).start();
	}

	private void findWeiboFriends() {
		FriendshipsAPI api = new FriendshipsAPI(accessToken);
		if (online.online()) {
			// trim_status false asks for users with their post included, which saveReleUser needs
			// before it saves anything.
			api.friends(Long.parseLong(sinaUid), sinaFriendCount, cursor, trim_status, this);
		} else {
			// Offline, the service stops without a broadcast or analytics events.
			stopSelf();
		}
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", -1);
			// Only cmd 0 stops the run; any other value, or a missing extra read as -1, is
			// ignored.
			if (cmd == 0) {
				isRunning = false;
				stopSelf();
			}
		}
	}

	CommandReceiver cmdReceiver;
	
	@Override
	public void onComplete(String response) {
		Users users;
		// A stopped run takes no more pages, and its closed database is not used.
		if (!isRunning) {
			return;
		}
		try {
			// If parsing yields null, getNext_cursor below throws and the catch stops the service.
			users = JsonTools.fromJson(response, Users.class);
			if (users != null) {
				userList.addAll(users.getUsers());
			}
			cursor = users.getNext_cursor();
			// A nonzero cursor requests the next page, whose reply comes back into this method.
			if (cursor != 0) {
				findWeiboFriends();
			} else {
				/**
				 * 好友查找完成之后，进行智能配对
				 */
				intelligentPairs();
				
				Intent intent = new Intent();  
				// Tells the tab host screen whether this run saved any new relation.
				intent.setAction("com.lanvania.contact.view.TabHostActivity");
				intent.putExtra("isHaveNew", isHaveNew);
				sendBroadcast(intent);  
				
				
				// Counts are read after pairing, so they include the relations saved in this run.
				int recommendAddNum = dbHelper.getRelCount(1);
				int manualAddNum = dbHelper.getRelCount(0);
				int recommendNum = dbHelper.getRecommendCount();
				
				
				// 手机联系人
				HashMap<String, String> comtactsNumMap = new HashMap<String, String>();
				comtactsNumMap.put("comtactsNumMap",  String.valueOf(personList.size()));
				MobclickAgent.onEvent(context, "Contacts_num", comtactsNumMap);
				
				// 微博关注人数
				HashMap<String, String> weiboUserNumMap = new HashMap<String, String>();
				weiboUserNumMap.put("weiboUserNumMap",  String.valueOf(userList.size()));
				MobclickAgent.onEvent(context, "Following_num", weiboUserNumMap);
				
				// 系统推荐添加
				HashMap<String, String> recommendAddMap = new HashMap<String, String>();
				recommendAddMap.put("recommendAddMap",  String.valueOf(recommendAddNum));
				MobclickAgent.onEvent(context, "Friends_suggest_num", recommendAddMap);
				
				// 手动添加
				HashMap<String, String> mannulAddMap = new HashMap<String, String>();
				mannulAddMap.put("mannulAddMap",  String.valueOf(manualAddNum));
				MobclickAgent.onEvent(context, "Friends_mannul_num", mannulAddMap);
				
				// 系统推荐逻辑
				HashMap<String, String> recommendNumMap = new HashMap<String, String>();
				recommendNumMap.put("recommendNumMap",  String.valueOf(recommendNum));
				MobclickAgent.onEvent(context, "Friends_related_num", recommendNumMap);
				stopSelf();
			}
		} catch (Exception e) {
			// Any failure while parsing, pairing or reporting ends the run by stopping the
			// service.
			e.printStackTrace();
			stopSelf();
		}
	}

	// A failed page ends the run; nothing was matched, so no broadcast is sent.
	@Override
	public void onIOException(IOException e) {
		stopSelf();
	}

	@Override
	public void onError(WeiboException e) {
		stopSelf();
	}

	/**
	 * Tries four rules per contact and followed user, in order: remark equals contact name (code
	 * 3), screen name equals it (4), remark contains or is contained in it (5), and the same for
	 * screen name (6); continue keeps only the first hit. Names shorter than two characters on
	 * either side are skipped. Example: contact "Li Lei", empty remark and screen name "Li Lei99"
	 * reach rule 6, since "Li Lei99" contains "Li Lei".
	 */
	private void intelligentPairs() {
		relMap = dbHelper.getRelMap("");
		for (ContactsPerson contact : personList) {
			String contactName = contact.getName();
			if(contactName!=null&&contactName.length()>=2){
				for (User user : userList) {
					// Skips a user already related to this very contact.
					if (relMap.get(user.getId()) != null && relMap.get(user.getId()).equals(contact.getId())) {
						continue;
					}
					String userName = user.getScreen_name();
					if(userName!=null&&userName.length()>=2){
						String userRemark = user.getRemark();
						if (contactName.equals(userRemark)) {
							saveReleUser(contact, user,3);
							continue;
						}
						if (contactName.equals(userName)) {
							saveReleUser(contact, user,4);
							continue;
						}
						// An empty remark is skipped because indexOf finds "" in every string and
						// would match any contact.
						if (!userRemark.equals("") && (contactName.indexOf(userRemark) != -1 || userRemark.indexOf(contactName) != -1)) { // 备注模糊匹配
							saveReleUser(contact, user,5);
							continue;
						}
						if (!userName.equals("") && (contactName.indexOf(userName) != -1 || userName.indexOf(contactName) != -1)) { // 新浪名模糊匹配
							saveReleUser(contact, user,6);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns without saving when the Weibo user or the contact already has a relation, so once a
	 * contact is paired, later matches for it are dropped. The post is saved first, the user only
	 * if the post was saved, and the relation only if the user was saved; a user without a post is
	 * never stored.
	 */
	public void saveReleUser(ContactsPerson contact, User user, int matchCondition) {

		boolean isHaveWeibo = dbHelper.isHaveWeiboRelation(String.valueOf(user.getId()));
		boolean isHaveContact = dbHelper.isHaveContactRelation("", contact.getId());

		if (isHaveWeibo || isHaveContact) {
			return;
		}

		Status status = null;
		if (user != null && user.getStatus() != null) {
			status = user.getStatus();
		}
		long statuResult = -1;
		if (status != null) {
			statuResult = dbHelper.saveWeiboStatus(status);
		}
		if (statuResult != -1) {
			String fileName = Utils.urlToFileName(user.getAvatar_large());
			// The local image path is the SD directory plus a file name made from the avatar URL
			// and ".jpg"; no image is fetched here.
			user.setUser_img_path(Setting.SDPATH + Setting.WEIBO_PICTURE_DIR_PATH + fileName + ".jpg");
			// Links the saved user to the saved post, which PhoneListenService later loads with
			// getStatusBysid.
			user.setSid(status.getId());
			Long result = dbHelper.saveWeiboUser(user);
			if (result != -1) {
				Date now = new Date();
				// matchCondition is the match rule code from intelligentPairs (3 to 6).
				Relation relation = new Relation(contact.getId(), contact.getName(), contact.getPhone(),
						contact.getSort_key(), user.getId(), 1, now, now, now, 0, 0, 0, 1, matchCondition);
				// isHaveNew turns true only when the relation row itself was saved.
				if (dbHelper.saveRelation(relation) != -1) {
					isHaveNew = true;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		dbHelper.Close();
		// Pairs with the registration in onStartCommand.
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}

}
