/*
 * Shows the signed-in user's profile screen: name and avatar, an on/off toggle stored under the
 * "isComePhone" preference, buttons that open other screens, and an app update check, download and
 * install flow. Worker threads never touch views; they post numbered messages to handler, which
 * runs on the main thread and does all UI work. onCreate starts a silent version check, whose
 * result arrives as message 18, and a profile load that posts 15, 16 or 14. The update button runs
 * vcheck, which fills the static versionInfo map through isNewVersion. Message 5 and the later
 * download both read that map, so a check must finish first.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.User;
import com.lanvania.contact.utils.CustomDialog;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.Utils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * @description：我的界面
 */
public class MyselfActivity extends Activity implements RequestListener {

	private static final String TAG = "MyselfActivity";
	private Context context = this;
	private User loginUserInfo;
	private String username;
	private String avatarImgUrl;
	private ImageView avatarImg;
	private TextView phoneNameTx;
	private TextView userNameTx;
	private ImageButton weiboBtn;
	private ImageButton feedbackBtn;
	private ImageButton syncContactsBtn;
	private ImageButton aboutBtn;
	private ImageButton inviteBtn;
	private ImageButton isComePhoneBtn;
	private ImageButton checkNewApkBtn;
	private ImageView  ishaveNewapkImg;
	private ImageView openPhoneImg;
	private ImageView closePhoneImg;
	/**
	 * Starts true but is replaced in onCreate by the saved preference before any view reads it.
	 */
	private boolean isComePhoneOpen = true;
	private CheckNetwork online = null;
	private ProgressDialog progressDialog = null;
	private ProgressDialog downloadDialog = null;
	private static Oauth2AccessToken accessToken;
	private ImageDownloader imageDownloader;
	private SharedPreferences userInfo;
	/**
	 * Parsed as a long in loadingUserImg; an empty value makes parseLong throw there.
	 */
	private String sinaUid = "";
	private SyncImageLoader syncImageLoader;
	private int currentVersionCode;// 当前版本号
	/**
	 * Filled by isNewVersion and read later by message 5 and getFileFromServer; it is static, so
	 * every instance shares the last fetched copy.
	 */
	private static Map<String,String> versionInfo;// 服务器版本信息
	/**
	 * Base for both the version XML address and the package download address.
	 */
	private static String serverUrl = "http://update.example/download/android/";
	private static String xmlName = "lanvania_contacts.xml";
	private static final int DIALOG_KEY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myself);
		imageDownloader = ImageDownloader.getInstance(context);
		online = new CheckNetwork(context);
		// 获取当前用户Token
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);
		progressDialog= new ProgressDialog(this);
		downloadDialog= new ProgressDialog(this);
		// Same file and key that the two toggle listeners in initUi write, so the saved choice
		// survives restarts.
		isComePhoneOpen = SharedPreUtils.getBooleanSharePre(context, "isComePhone",
				"isOpen");
		initUi();
		// Handled only after onCreate returns, when initUi has already assigned the toggle views
		// this message uses.
		handler.sendEmptyMessage(17);
		// 检测新版本要访问网络，放在子线程中，结果由消息18显示
		ThreadPoolUtils.execute(new Runnable() {
			public void run() {
				if (online.online()) {
					// arg1 carries isNewVersion's -1, 0 or 1 to the main thread, where message 18
					// shows or hides the new-version badge.
					handler.obtainMessage(18, isNewVersion(), 0).sendToTarget();
				}
			}
		});
		// Profile loading does preference reads and may call the network, so it runs on a pool
		// thread.
		ThreadPoolUtils.execute(new MyRunnable());
	}

	/**
	 * Uses the cached name and avatar URL at once and fetches the profile only when either is
	 * empty. The fetch answers through onComplete, which posts 15 and 16 again, so with an empty
	 * cache the name is first set empty and then replaced.
	 */
	private void loadingUserImg() {
		try {
			username = SharedPreUtils.getSharePre(context, "userScreenName",
					"name");
			avatarImgUrl = SharedPreUtils.getSharePre(context, "avatarImgUrl",
					"imgUrl");
			
			if (username.equals("") || avatarImgUrl.equals("")) {
				UsersAPI api = new UsersAPI(accessToken);
				// An empty or non-numeric uid throws NumberFormatException here; the catch then
				// skips messages 15, 16 and 14 entirely.
				api.show(Long.parseLong(sinaUid), this);
			}
			handler.sendEmptyMessage(15);
			if (online.online()) {
				handler.sendEmptyMessage(16);
			} else {
				handler.sendEmptyMessage(14);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onComplete(String response) {
		if (response != null) {
			loginUserInfo = JsonTools.fromJson(response, User.class);
			// 将用户名称和用户头像的URL路径写入到SharedPreferences
			SharedPreUtils.setSharePre(context, "userScreenName", "name",
					loginUserInfo.getScreen_name());
			SharedPreUtils.setSharePre(context, "avatarImgUrl", "imgUrl",
					loginUserInfo.getAvatar_large());
			username = SharedPreUtils.getSharePre(context, "userScreenName",
					"name");
			avatarImgUrl = SharedPreUtils.getSharePre(context, "avatarImgUrl",
					"imgUrl");
		}
		handler.sendEmptyMessage(15);
		if (online.online()) {
			handler.sendEmptyMessage(16);
		} else {
			handler.sendEmptyMessage(14);
		}

	}
	
	@Override
	public void onError(WeiboException e) {

	}
	@Override
	public void onIOException(IOException e) {
	}

	/**
	 * Lets loadingUserImg run on the thread pool.
	 */
	private class MyRunnable implements Runnable {
		@Override
		public void run() {
			loadingUserImg();
		}

	}

	private void initUi() {
		avatarImg = (ImageView) findViewById(R.id.login_photo_img);
		userNameTx = (TextView) findViewById(R.id.login_name_tx);
		phoneNameTx = (TextView) findViewById(R.id.phone_name_tx);
		openPhoneImg = (ImageView) findViewById(R.id.phone_open_img);
		// The open and closed images sit in the same place and exactly one is visible; tapping
		// either swaps them, flips the flag and saves it immediately.
		openPhoneImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isComePhoneOpen = false;
				openPhoneImg.setVisibility(View.GONE);
				closePhoneImg.setVisibility(View.VISIBLE);
				SharedPreUtils.setBooleanSharePre(context, "isComePhone",
						"isOpen", isComePhoneOpen);
			}
		});
		closePhoneImg = (ImageView) findViewById(R.id.phone_close_img);
		closePhoneImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isComePhoneOpen = true;
				openPhoneImg.setVisibility(View.VISIBLE);
				closePhoneImg.setVisibility(View.GONE);
				SharedPreUtils.setBooleanSharePre(context, "isComePhone",
						"isOpen", isComePhoneOpen);
			}
		});

		weiboBtn = (ImageButton) findViewById(R.id.weibo_btn);
		weiboBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Weibo dialog is opened through the handler rather than directly.
				handler.sendEmptyMessage(13);
			}
		});

		syncContactsBtn = (ImageButton) findViewById(R.id.sync_weibofi_to_contacts_btn);
		syncContactsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MergeActivity.class);
				startActivity(intent);
			}
		});
		aboutBtn = (ImageButton) findViewById(R.id.about_btn);
		aboutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AboutUSActivity.class);
				startActivity(intent);
			}
		});
		inviteBtn = (ImageButton) findViewById(R.id.invite_weibo_friends_btn);
		inviteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						InviteWeiboFriendsListActivity.class);
				startActivity(intent);
			}
		});
		feedbackBtn = (ImageButton) findViewById(R.id.my_feedback_btn);
		feedbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		ishaveNewapkImg = (ImageView)findViewById(R.id.ishave_newapk_img);
		checkNewApkBtn = (ImageButton)findViewById(R.id.check_new_apk_btn);
		checkNewApkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the worker starts; every outcome message it can lead to (0, 3, 4,
				// 5, 6, 7) dismisses it.
				progressDialog.setMessage("正在检测是否有新的版本...");
				progressDialog.show();
				new Thread(new Runnable() {
					public void run() {
						try {
							vcheck();
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(3);
						}
					}
				}).start();
			}
			
		});
	

	}
	
	/**
	 * Maps the check result to messages: -1 to 6 (failure), 0 to 7 (up to date), 1 to 5 (offer
	 * update), and no network to 0.
	 */
	private void vcheck(){
		if (online.online()) {
			try {
				
				switch (isNewVersion()) {
	
				// 检测版本错误
				case -1:
					handler.sendEmptyMessage(6);
					break;
				// 已经是最新版本
				case 0:
					handler.sendEmptyMessage(7);
					break;
				// 不是最新版本
				case 1:
					handler.sendEmptyMessage(5);
					break;
	
				default:
					break;
				} 
			} catch (Exception e) {
				handler.sendEmptyMessage(3);
			}
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	
	/**
	 * Downloads and parses the version XML into versionInfo, then compares this package's
	 * versionCode with the "versioncode" entry. Example: installed 12 and server "13" returns 1;
	 * server "12" or "11" returns 0. Any exception, including a missing entry where parseInt gets
	 * null, returns -1.
	 */
	public int isNewVersion() {

		try {
			

			versionInfo = Utils.getXMLElements(serverUrl + xmlName);

			// 获取当前程序包的PackageManager对象
			PackageManager pm = this.getPackageManager();
			// 创建一个PackageInfo对象，用于保存包信息
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);

			this.currentVersionCode = pi.versionCode;
			String versioncode = versionInfo
					.get(versionInfoField.versioncode.toString());

			int serverVersionCode = Integer.parseInt(versionInfo
					.get(versionInfoField.versioncode.toString()));
			if (currentVersionCode < serverVersionCode) {
				return 1;
			} else
				return 0;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
			// Posted from here as well as by the caller, so even the silent startup check can show
			// this toast; from vcheck it is followed by message 6.
			handler.sendEmptyMessage(4);

		} catch (Exception e) {
			e.printStackTrace();

		}

		return -1;
	}

	/**
	 * Confirmation dialog; the positive button shows a non-cancelable horizontal progress dialog
	 * and downloads and installs on a new thread. The negative button only closes the dialog.
	 */
	public void showDialog(String message, final String appName) {
		new AlertDialog.Builder(context)
		.setTitle("提示")
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton("确定",

				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						downloadDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						downloadDialog.setIcon(R.drawable.icon);
						downloadDialog.setTitle("提示");
						downloadDialog.setMessage("正在下载:" + appName);

						downloadDialog.setCancelable(false);
						downloadDialog.show();
						new Thread() {

							@Override
							public void run() {
								try {

									File file = getFileFromServer(downloadDialog);
									sleep(1000);

									// installApk posts 11 itself when it rejects the file, after
									// which 9 is still posted; both dismiss downloadDialog.
									installApk(file);
									handler.sendEmptyMessage(9);
								} catch (Exception e) {
									e.printStackTrace();
									// Any download failure lands here, including exceptions thrown
									// by getFileFromServer.
									handler.sendEmptyMessage(10);

								}
							}
						}.start();
					}
				})
				.setNegativeButton("取消",
				
				null).create()
				.show();
	}

	/**
	 * A null file, which means no mounted external storage, or a failed signature check deletes
	 * the file and posts 11. Otherwise a VIEW intent with the package-archive MIME type hands the
	 * file to the system installer.
	 */
	protected void installApk(File file) {
		try {
			if (file == null || !isSignedLikeThisApp(file)) {
				if (file != null) {
					file.delete();
				}
				handler.sendEmptyMessage(11);
				return;
			}
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			handler.sendEmptyMessage(11);
		}
	}

	/**
	 * Accepts the archive only if it names this same package and its signature set equals the
	 * installed one. The comparison uses sets, so order is ignored: installed {A} against archive
	 * {A} passes, while archive {A, B} or {B} fails.
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * Builds the address from versionInfo's filename and filetype entries: "app" and "apk" fetch
	 * serverUrl plus "app.apk". Returns null when external storage is not mounted, and throws on
	 * any network or write error.
	 */
	public static  File getFileFromServer(final ProgressDialog dialog)
	throws Exception{
	String downloadUrl = serverUrl + versionInfo.get(versionInfoField.filename.toString())+ "."
			+ versionInfo.get(versionInfoField.filetype.toString());
	if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED)) {
		URL url = new URL(downloadUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);

		// 获取到文件的大小
		dialog.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		String fileName = versionInfo.get(versionInfoField.filename.toString())+"."
				+ versionInfo.get(versionInfoField.filetype.toString());
		// 只取文件名，下载的文件只写在外部存储根目录下
		File file = new File(Environment.getExternalStorageDirectory(),
				new File(fileName).getName());

		FileOutputStream fos = new FileOutputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		try {
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				// Running byte count; each 1024-byte chunk advances the bar by its actual length.
				total += len;
				// 更新当前下载量
				dialog.setProgress(total);

			}
		} finally {
			// Runs even when a read fails, so streams and connection are closed before the
			// exception reaches the caller.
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
	
	/** 
	 * @param text 文本内容
	 */
	public void displayToast(String text) {
		Toast toast = Toast.makeText(this.context, text, Toast.LENGTH_SHORT);
		
		toast.show();
	}
	

	// 验证版本更新信息字段
	public enum versionInfoField {
		/**
		 * Constant names are used through toString() as keys into versionInfo, so they must match
		 * the element names in the server XML.
		 */
		filename, filetype, version, versioncode, description
	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; worker threads choose the action by msg.what.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 无法连接到网络
			case 0:
				progressDialog.dismiss();
				displayToast("无法连接到网络,请检查网络配置");
				break;
			// 检测完毕
			case 1:
				progressDialog.dismiss();
				
				displayToast("检测完毕");
				break;
			case 2:
				progressDialog.dismiss();
				break;
			case 3:
				progressDialog.dismiss();
				displayToast("暂时连不上服务器，请稍后再试！");
				break;
			case 4:
				progressDialog.dismiss();
				displayToast("服务器连接失败，请稍后再试！");
				break;
				//是否更新客户端
			case 5:
				progressDialog.dismiss();
				 // Reads versionInfo filled by the check that posted this message.
				 showDialog("已检测到\"知己知彼\"最新版本  v"+versionInfo.get(versionInfoField.version.toString())+"\n"+"是否更新 ?", "知己知彼");
				break;
			//检测版本错误
			case 6:
				progressDialog.dismiss();
				displayToast("检测版本失败，请稍后再试！");
				 break;
			//已经是最新版本
			case 7:
				progressDialog.dismiss();
				displayToast("当前已是最新版本！");
				break;
			case 9:
				downloadDialog.dismiss();

				break;
			// 下载失败
			case 10:
				downloadDialog.dismiss();
				displayToast("暂时连不上服务器，请稍后再试！");

				break;
			// 安装apk失败
			case 11:
				downloadDialog.dismiss();
				displayToast("暂时连不上服务器，请稍后再试！");
				break;
			case 12:
				loadingUserImg();
				break;
			case 13:
				CustomDialog.showWeiboDialog(context);
				break;
			case 14:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置",
						context);
				break;
			case 15:
				phoneNameTx.setText(username);
				userNameTx.setText(username);
				break;
			case 16:
				// Loads the avatar from the URL set by loadingUserImg or onComplete into
				// avatarImg.
				MyContactsApp.mPhotoBitmap.display(avatarImg, avatarImgUrl);
				break;
			case 17:
				if (isComePhoneOpen) {
					openPhoneImg.setVisibility(View.VISIBLE);
					closePhoneImg.setVisibility(View.GONE);
				} else {
					openPhoneImg.setVisibility(View.GONE);
					closePhoneImg.setVisibility(View.VISIBLE);
				}
				
				break;
			case 18:
				// Connectivity is checked again here; offline, the badge keeps whatever visibility
				// it already had.
				if (online.online()) {
					try {
						// -1 and 0 hide the new-version badge and 1 shows it.
						switch (msg.arg1) {

						// 检测版本错误
						case -1:
							ishaveNewapkImg.setVisibility(View.GONE);
							break;
						// 已经是最新版本
						case 0:
							ishaveNewapkImg.setVisibility(View.GONE);
							break;
						// 不是最新版本
						case 1:
							ishaveNewapkImg.setVisibility(View.VISIBLE);
							break;

						default:
							break;
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(3);
					}
				}
				
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can time each visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
