/*
 * Shows the user's contacts, paged from the local database, and refreshes each contact's latest
 * Weibo status. A refresh walks the Sina friends list one cursor page at a time, matches friends
 * to local users by id and writes changed statuses back to the database. Work done off the main
 * thread (the count check in onResume, the AsyncTask, the friends API callbacks) reaches the views
 * through numbered Handler messages or runOnUiThread. isRefreshNow blocks overlapping refreshes,
 * and firstResult and cursor are paging positions that each refresh resets. On resume it may also
 * read a version XML from the server and, once the user confirms, download the package and install
 * it only if its package name and signatures match the installed app.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.ui.adapter.TrendsLinkManListAdapter;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 联系人动态界面
 */
public class TrendsActivity extends Activity {

	/**
	 * LOADING dialog
	 */
	private static final int DIALOG_KEY = 1;

	private static final String TAG = "TrendsActivity";

	/**
	 * The Enum versionInfoField.
	 */
	public static enum versionInfoField {
		/** The filename. */
		filename, 
		/** The filetype. */
		filetype, 
		/** The version. */
		version, 
		/** The versioncode. */
		versioncode, 
		/** The description. */
		description
	};
	/**
	 * 从服务器取xml解析后的结果.
	 */
	private static Map<String, String> versionInfo;

	/**
	 * Base address for both the version XML (serverUrl + xmlName) and the package download
	 * (serverUrl + filename + "." + filetype).
	 */
	private static String serverUrl = "http://updates.example/download/android/";
	/**
	 * xml文件名.
	 */
	private static String xmlName = "lanvania_contacts.xml";

	/**
	 * 控件
	 */
	private RelativeLayout trendsCenterRel;
	private LinearLayout trends_listview_lin;
	private LinearLayout trends_hand_lin;
	private XListView trendsListView;
	private ImageView refreshImg;
	private Button relImg;
	private Animation showManTabAnim;
	private Animation showSonTabAnim;
	private Animation refreshLoadingAnim;

	private TrendsLinkManListAdapter adapter;

	private DataHelper dbHelper;

	/**
	 * The adapter is built around this exact list instance, so the code only clears it and adds to
	 * it and never replaces it.
	 */
	private List<LinkMan> trendsLinkManList;
	/**
	 * Holds the last page returned by getTrendsLinkManInfo; onLoadMore reads its size to detect
	 * the final page.
	 */
	private List<LinkMan> linkManList;
	private Relation relation;
	private List<Relation> relations;
	/**
	 * Filled only after the last cursor page arrives, with every local user, whether or not a
	 * matching friend was found; refeshUserAndStatus reads it.
	 */
	private List<User> linkUsers;
	/**
	 * Both user lists are filled during a refresh, off the main thread, and cleared in
	 * onPreExecute before the next one.
	 */
	private List<User> localityUserList = new ArrayList<User>();
	private List<User> weiboUserList = new ArrayList<User>();

	/** 当前的上下文 */
	private Context context = this;

	/** 判断微博动态是否正在刷新，防止重复操作 */
	private boolean isRefreshNow = false;
	/** 每次刷新更新count */
	int refeshCount = 0;

	/** 新浪微博认证实体类 */
	private static Oauth2AccessToken accessToken;
	/** 新浪微博的uid */
	private String sinaUid = "";

	/**
	 * false：返回用户的status字段
	 * 
	 * true：返回status字段为 status+type+id,如果该条微博不存在返回null
	 */
	private boolean trim_status = false;

	// 返回下一页的
	private int cursor = 0;

	/**
	 * Number of friends asked for in each friends API call; the cursor returned with a page
	 * selects the next one.
	 */
	private int sinaFriendCount = 200;

	private CheckNetwork online = null;

	/** 获取联系人列表的开始结果位置标志 */
	private int firstResult = 0;
	/** 获取联系人列表的最大结果数标志 */
	private int maxResult = 20;

	/** 下载新版本时显示进度的对话框. */
	private ProgressDialog downloadDialog = null;

	/** 上一版本号. */
	private int currentVersionCode;

	/**
	 * handler
	 */
	Handler handler = new Handler() {
		// The Handler is created with the activity on the main thread, so every case here may
		// touch views; worker threads post these codes instead of touching views directly.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				MessageUtils.showCustomMsg(context, "无法连接到网络,请检查网络配置");
				break;
			case 3:
				showDialog(DIALOG_KEY);
				break;
			case 4:
				trendsListView.setAdapter(adapter);
				removeDialog(DIALOG_KEY);
				break;
			case 5:
				// Code 5 comes from the refresh button: with no network it only stops the list's
				// refresh or load-more state and shows a message.
				if (online.online()) {
					refreshImg.startAnimation(refreshLoadingAnim);
					new RefreshTrendsLinkManTask().execute("");
				} else {
					onLoad();
					MessageUtils.showCustomMsg(context, "无法连接到网络,请检查网络配置");
				}
				break;
			case 6:
				MessageUtils.showCustomMsg(context, "目前正在刷新中~ ");
				break;
			case 7:
				// Code 7 shows the empty-state panel when no relations are stored; code 8 shows
				// the list.
				trends_listview_lin.setVisibility(View.GONE);
				trendsCenterRel.setVisibility(View.VISIBLE);
				break;
			case 8:
				trendsCenterRel.setVisibility(View.GONE);
				trends_listview_lin.setVisibility(View.VISIBLE);
				break;
			case 12:
				adapter.notifyDataSetChanged();
				break;
			case 13:
				trendsListView.setAdapter(adapter);
				break;
			case 14:
				if (online.online()) {
					refreshImg.startAnimation(refreshLoadingAnim);
					new RefreshTrendsLinkManTask().execute("");
				} else {
					MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置",
							context);
				}
				break;
			case 15:
				MessageUtils.showCustomMsg(context, "无更多动态信息！");
				break;
			case 16:
				// Codes 16 and 17 turn pull-to-load-more on or off, depending on whether more rows
				// are stored than fit in one page.
				trendsListView.setPullLoadEnable(true);
				break;
			case 17:
				trendsListView.setPullLoadEnable(false);
				break;
			case 18:
				// A failed refresh ends as a successful one does: the relations shown again, the
				// dialog and animation stopped, and a new refresh allowed, from the first cursor.
				firstResult = 0;
				getTrendsLinkManInfo();
				adapter.notifyDataSetChanged();
				// For example, 25 stored relations against a page of 20 leave load-more enabled.
				trendsListView.setPullLoadEnable(dbHelper.getRelCount() > maxResult);
				onLoad();
				removeDialog(DIALOG_KEY);
				isRefreshNow = false;
				refreshImg.clearAnimation();
				cursor = 0;
				break;
			case 105:
				// versionInfo was filled by isNewVersion on the worker thread before code 105 was
				// sent.
				showDialog("已检测到\"知己知彼\"最新版本  v"
						+ versionInfo.get("version") + "\n是否更新 ?", "知己知彼");
				break;
			case 109:
				downloadDialog.dismiss();
				break;
			case 110:
				// Code 110 means the download thread threw; 111 means the package check failed or
				// the install intent could not be started.
				downloadDialog.dismiss();
				MessageUtils.showCustomMsg(context, "暂时连不上服务器，请稍后再试！");
				break;
			case 111:
				downloadDialog.dismiss();
				MessageUtils.showCustomMsg(context, "暂时连不上服务器，请稍后再试！");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initUi must run before the adapter is built, because the adapter receives
		// trendsListView; downloadDialog is created once here and reused by every update prompt.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trends);
		// 加载动画
		showManTabAnim = AnimationUtils.loadAnimation(this, R.anim.top_down);
		showSonTabAnim = AnimationUtils.loadAnimation(this, R.anim.top_up);

		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);
		downloadDialog = new ProgressDialog(this);

		initUi();

		trendsLinkManList = new ArrayList<LinkMan>();
		linkUsers = new ArrayList<User>();
		adapter = new TrendsLinkManListAdapter(context, trendsLinkManList,
				trendsListView);
	}

	/**
	 * Runs on a pool thread at every resume. It posts visibility and load-more messages from the
	 * stored relation count, and reloads the first page only when the shown list size differs from
	 * that count.
	 */
	private class MyRunnable implements Runnable {
		public void run() {
			int relCount = dbHelper.getRelCount();
			if (relCount != 0) {
				handler.sendEmptyMessage(8);
			} else {
				handler.sendEmptyMessage(7);
			}

			if (relCount > maxResult) {
				handler.sendEmptyMessage(16);
			} else {
				handler.sendEmptyMessage(17);
			}
			if (trendsLinkManList.size() != relCount) {
				// The list bound to the adapter is refilled on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						firstResult = 0;
						getTrendsLinkMan();
					}
				});
				// vcheck does network I/O, so it is called on this worker thread and not inside
				// the UI Runnable above.
				vcheck();
			}
		}
	}

	@Override
	protected void onResume() {
		ThreadPoolUtils.execute(new MyRunnable());
		MobclickAgent.onResume(this);
		super.onResume();
	}

	private void initUi() {

		// A linear interpolator keeps the refresh icon spinning at a steady speed.
		refreshLoadingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading_rotate_rele);
		refreshLoadingAnim.setInterpolator(new LinearInterpolator());

		refreshImg = (ImageView) findViewById(R.id.trends_top_bar_refresh_btn);
		refreshImg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!isRefreshNow) {
					handler.sendEmptyMessage(5);
				} else {
					handler.sendEmptyMessage(6);
				}
			}
		});

		trendsListView = (XListView) findViewById(R.id.trends_linkman_listview);
		trendsListView.setXListViewListener(trendsXLVListener);
		trendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// List positions are one ahead of trendsLinkManList indices here, so position 1
				// maps to index 0.
				LinkMan linkMan = trendsLinkManList.get(position - 1);
				Intent intent = new Intent();
				Bundle myBundle = new Bundle();
				intent.setClass(context, FriendsHPWeiboListActivity.class);
				myBundle.putSerializable("linkMan", linkMan);
				intent.putExtras(myBundle);
				startActivity(intent);
			}
		});

		trends_hand_lin = (LinearLayout) findViewById(R.id.trends_hand_lin);
		// Alpha runs from 0 to 255, so 50 leaves the header background mostly transparent.
		trends_hand_lin.getBackground().setAlpha(50);

		trends_listview_lin = (LinearLayout) findViewById(R.id.trends_listview_lin);
		trendsCenterRel = (RelativeLayout) findViewById(R.id.trends_center_rel);
		relImg = (Button) findViewById(R.id.trends_rel_img);
		relImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,RecommendFriendsActivity.class));
				
			}
		});

	}

	/**
	 * Callers set firstResult to 0 first, so this reloads the first page from scratch; code 13
	 * then rebinds the adapter.
	 */
	public void getTrendsLinkMan() {
		if (!trendsLinkManList.isEmpty()) {
			trendsLinkManList.clear();
		}
		getTrendsLinkManInfo();
		handler.sendEmptyMessage(13);
	}

	// 按联系人姓名的拼音排序
	public void listSortByName() {
		// Orders contacts by the lexicographic comparison of the pinyin of their contact names.
		Collections.sort(trendsLinkManList, new Comparator<LinkMan>() {
			public int compare(LinkMan first, LinkMan second) {
				String firstPinyin = Pinyin4jUtil.getPinYin(first
						.getRelation().getContact_name());
				String secondPinyin = Pinyin4jUtil.getPinYin(second
						.getRelation().getContact_name());
				return firstPinyin.compareTo(secondPinyin);
			}
		});
	}

	// 获取动态信息
	public void getTrendsLinkManInfo() {
		// Reads one page at firstResult and then advances it: from 0 it reads rows 0 to 19 and
		// moves to 20, so the next call reads rows 20 to 39. Rows are appended, so a fresh load
		// needs a cleared list and firstResult reset to 0.
		linkManList = dbHelper.getRelationPageData(firstResult, maxResult);
		firstResult += maxResult;
		trendsLinkManList.addAll(linkManList);
	}

	/**
	 * The refresh does not end in onPostExecute: it ends in the friends API callbacks inside
	 * updateNewTrendsInfo, which send code 18 on failure or run the success UI work.
	 */
	private class RefreshTrendsLinkManTask extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread, so clearing the shared lists and setting isRefreshNow
			// happen before any background work starts.
			showDialog(DIALOG_KEY);
			if (!trendsLinkManList.isEmpty()) {
				trendsLinkManList.clear();
			}

			if (!linkUsers.isEmpty()) {
				linkUsers.clear();
			}
			localityUserList.clear();
			weiboUserList.clear();
			refeshCount = 0;
			isRefreshNow = true;
			// Notifying after the clear stops the list from showing rows that are no longer in the
			// adapter's data.
			adapter.notifyDataSetChanged();
		}

		@Override
		public String doInBackground(String... params) {
			localityUserList.addAll(dbHelper.getAllLocalUserList());
			System.out.println("localityUserList.size()==>"
					+ localityUserList.size());
			updateNewTrendsInfo();
			return "";
		}

		@Override
		public void onPostExecute(String result) {

		}
	}

	/**
	 * Requests one page of friends at the current cursor. Each successful page is appended to
	 * weiboUserList; a non-zero next cursor starts another request, and cursor 0 triggers the
	 * merge and the database write. Any error, or any exception while handling a page, sends code
	 * 18.
	 */
	private void updateNewTrendsInfo() {
		FriendshipsAPI api = new FriendshipsAPI(accessToken);
		api.friends(Long.parseLong(sinaUid), sinaFriendCount, cursor,
				trim_status, new RequestListener() {
					public void onIOException(IOException e) {
						Log.e(TAG, e.getMessage());
						handler.sendEmptyMessage(18);
					}

					public void onError(WeiboException e) {
						Log.e(TAG, e.getMessage());
						handler.sendEmptyMessage(18);
					}

					public void onComplete(String json) {
						try {
							Users users = JsonTools
									.fromJson(json, Users.class);
							if (users != null) {
								weiboUserList.addAll(users.getUsers());
							}
							// A next cursor of 0 marks the last page.
							cursor = users.getNext_cursor();
							/**
							 * 取完全部微博好友列表后, 为本地联系人设置对应的最新status
							 */

							if (cursor == 0) {

								// 数据整理拼装
								for (User locUser : localityUserList) {
									for (User weiboUser : weiboUserList) {
										// Matches by user id. Only matched local users get a new
										// status, but every local user goes on to linkUsers.
										if (weiboUser.getId() == locUser.getId()) {
											locUser.setStatus(weiboUser.getStatus());
										}
									}
									linkUsers.add(locUser);
								}

								// Runs before the UI Runnable is posted, so refeshCount is final
								// when the summary message is built.
								refeshUserAndStatus();
								
								runOnUiThread(new Runnable() {
									public void run() {
										// Reloads the first page from the database, which now
										// holds the updated statuses, then ends the refresh the
										// same way code 18 does.
										firstResult = 0;
										getTrendsLinkManInfo();
										adapter.notifyDataSetChanged();
										

										int relCount = dbHelper.getRelCount();
										if (relCount > maxResult) {
											trendsListView
													.setPullLoadEnable(true);
										} else {
											trendsListView
													.setPullLoadEnable(false);
										}

										onLoad();
										removeDialog(DIALOG_KEY);
										isRefreshNow = false;
										refreshImg.clearAnimation();
										MessageUtils.showCustomMsg(context,
												"共更新到 " + refeshCount + " 条最新微博动态信息!");

									}

								});
							} else {
								updateNewTrendsInfo();
							}

						} catch (Exception e) {
							e.printStackTrace();
							// A parse failure ends the refresh the same way a network error does.
							handler.sendEmptyMessage(18);
						}
					}
				});
	}

	/**
	 * 更新联系人中的微博状态
	 */
	public void refeshUserAndStatus() {
		// A user is rewritten only when its fetched status id differs from the stored sid. For sid
		// 100 and status id 105, status row 100 is deleted, sid becomes 105, status 105 is saved
		// and refeshCount goes up by one. Users with a null status or an unchanged id are left
		// alone.
		if (!linkUsers.isEmpty()) {
			for (User user : linkUsers) {
				Status status = user.getStatus();
				if (null != status && status.getId() != user.getSid()) {
					refeshCount++;
					// The old status row must be deleted before setSid overwrites the only copy of
					// its id.
					dbHelper.delWeiboStatus(String.valueOf(user.getSid()));
					user.setSid(status.getId());
					long statusSaveRes = dbHelper.saveWeiboStatus(status);
					long userUpdateRes = dbHelper.updateWeiboUser(user);
					Log.i(TAG, "修改status结果 ===》" + statusSaveRes + "修改user结果 ===》"
							+ userUpdateRes);
				}

			}
		}
	}

	XListView.IXListViewListener trendsXLVListener = new XListView.IXListViewListener() {

		public void onRefresh() {
			if (!isRefreshNow) {
				// A delay of 0 only queues the check on the main thread, where the network test
				// and the task launch then happen.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (online.online()) {
							new RefreshTrendsLinkManTask().execute("");
						} else {
							onLoad();
							handler.sendEmptyMessage(1);
						}
					}
				}, 0);
			} else {
				handler.sendEmptyMessage(6);
			}
		}

		// Loads the next page. Fewer than maxResult rows means the end: with 45 rows, the third
		// page returns 5, so load-more is turned off and code 15 is shown. With exactly 40 rows,
		// that happens one call later, when an empty page comes back.
		public void onLoadMore() {
			handler.postDelayed(new Runnable() {
				public void run() {
					getTrendsLinkManInfo();
					if (linkManList.size() < maxResult) {
						trendsListView.setPullLoadEnable(false);
						handler.sendEmptyMessage(15);

					}
					if (!linkManList.isEmpty()) {
						// Those rows were already copied into trendsLinkManList, so clearing this
						// page list does not change what is shown.
						linkManList.clear();
					}
					adapter.notifyDataSetChanged();
					onLoad();
				}
			}, 0);
		}
	};

	private void onLoad() {
		// Ends both the pull-down refresh state and the load-more state, whichever of them is
		// active.
		trendsListView.stopRefresh();
		trendsListView.stopLoadMore();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case DIALOG_KEY:
			dialog = new ProgressDialog(context);
			dialog.setMessage("正在加载,请稍候...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;
		default:
			break;
		}
		return dialog;
	}

	private void vcheck() {
		if (online.online()) {
			try {
				// Only result 1 leads to action; a current version (0) or a failed check (-1) is
				// ignored quietly.
				switch (isNewVersion()) {
				case 1:
					// 如果有新版本,弹出dialog提示
					handler.sendEmptyMessage(105);
					break;
				case 0:
					// 如果没有新版本,不做任何操作
					break;
				case -1:
					// 如果获取版本信息失败,不做任何操作
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 是否是新版本.
	 * 
	 * @return the int 1: 有新版本; 0: 当前版本是最新版本; -1: 更新失败
	 */
	public int isNewVersion() {
		// Compares the installed versionCode with the server's versioncode entry. With installed
		// 3, "4" gives 1 and "3" gives 0. Any exception, including parseInt on a missing entry,
		// returns -1.
		try {
			// Stored in the static field because getFileFromServer and handler code 105 read it
			// later.
			versionInfo = Utils.getXMLElements(serverUrl + xmlName);
			currentVersionCode = this.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			String latestVersionCode = versionInfo.get(versionInfoField.versioncode
					.toString());
			if (currentVersionCode < Integer.parseInt(latestVersionCode)) {
				return 1;
			} else {
				return 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 显示更新提示对话框.
	 * 
	 * @param message
	 *            提示内容
	 */
	public void showDialog(String message, final String appName) {
		// An overload beside Activity.showDialog(int). Confirming shows the non-cancelable
		// progress dialog and starts a new thread that downloads, checks and installs the package,
		// then posts 109 or 110 to dismiss it.
		new AlertDialog.Builder(context).setTitle("提示")
				.setIcon(R.drawable.icon).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						downloadDialog.setIcon(R.drawable.icon);
						downloadDialog.setTitle("提示");
						downloadDialog.setMessage("正在下载:" + appName);
						downloadDialog.setCancelable(false);
						downloadDialog.show();
						new Thread() {
							public void run() {
								try {
									File file = getFileFromServer(downloadDialog);
									sleep(1000);
									installApk(file);
									handler.sendEmptyMessage(109);
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(110);
								}
							}
						}.start();
					}
				}).setNegativeButton("取消", null).create().show();
	}

	/**
	 * 安装apk文件.
	 * 
	 * @param file
	 *            the file
	 */
	protected void installApk(File file) {
		try {
			// A null file, returned when external storage is not mounted, fails this check and
			// leads to code 111.
			if (!isSignedAsInstalledPackage(file)) {
				if (file != null) {
					file.delete();
				}
				handler.sendEmptyMessage(111);
				return;
			}
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			handler.sendEmptyMessage(111);
		}
	}

	/**
	 * 校验apk文件的包名和签名是否与当前已安装的应用一致.
	 */
	private boolean isSignedAsInstalledPackage(File file) throws Exception {
		if (file == null || !file.isFile()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		// Reads the package name and signatures from the downloaded archive without installing it.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNATURES);
		Signature[] archiveSigs = archive.signatures;
		Signature[] installedSigs = installed.signatures;
		// An empty archive signature array is rejected so that two empty arrays cannot compare
		// equal.
		if (archiveSigs == null || installedSigs == null
				|| archiveSigs.length == 0) {
			return false;
		}
		// Arrays.equals needs the same length and Signature.equals for each pair in order.
		return Arrays.equals(archiveSigs, installedSigs);
	}

	/**
	 * 从服务器上获取apk文件,并返回.
	 * 
	 * @param pd
	 *            ProgressDialog对象
	 * @return File 返回处理好的文件
	 * @throws Exception
	 *             the exception
	 */
	public static File getFileFromServer(ProgressDialog pd) throws Exception {
		// Static, so it relies on versionInfo already being filled by isNewVersion.
		String downloadUrl = serverUrl + versionInfo.get(versionInfoField.filename.toString())
				+ "." + versionInfo.get(versionInfoField.filetype.toString());
		// Without mounted external storage nothing is downloaded and null is returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(downloadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			// getContentLength returns -1 when the server sends no length, and that value goes
			// straight to the progress maximum.
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// 只取文件名，下载的文件只写在外部存储根目录下
			File file = new File(
					Environment.getExternalStorageDirectory(),
					new File(versionInfo.get(versionInfoField.filename.toString()) + "."
							+ versionInfo.get(versionInfoField.filetype.toString())).getName());

			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// The finally block closes the file, the streams and the connection even when a read
			// throws; the exception still reaches the download thread, which sends 110.
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
			return file;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "TrendsActivity------>dbclose");
		// Closes the database helper opened in onCreate.
		dbHelper.Close();
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}
}
