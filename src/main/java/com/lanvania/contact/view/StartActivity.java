/*
 * Runs the start screen that logs in through the Weibo SDK and then moves on to the main screens.
 * onCreate reads the stored OAuth token into the static accessToken and then builds the views. A
 * pool thread waits 1.5 s and navigates straight on if that token is non-empty and its session is
 * valid. Otherwise the login image starts SSO authorization when the device is online. The SSO
 * result returns through onActivityResult to mSsoHandler, which calls AuthDialogListener; on a
 * valid session it stores the token and calls goToActivity. goToActivity opens the guide screen on
 * first entry and the tab host after that.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

public class StartActivity extends Activity {

	private static final String TAG = "StartActivity";

	/**
	 * Checked before each authorization attempt; when it reports offline, message 4 is sent to the
	 * handler, which shows a toast instead of starting authorization.
	 */
	private CheckNetwork online = null;

	private Context context = this;

	private ImageView oauthLoginImg;

	private ImageView loginLineImg;

	private Weibo mWeibo;

	private Button enterBtn;

	private RelativeLayout oauthAndLoginRel;

	private TextView versionTex;

	private String versionName = "";

	private DataHelper dbHelper;

	/**
	 * Static and shared by onCreate, MyRunnable, the login click listener, initView and
	 * AuthDialogListener; onComplete replaces it with the freshly issued token.
	 */
	public static Oauth2AccessToken accessToken;

	/**
	 * Assigned only when authorization starts, so onActivityResult forwards results only after a
	 * login attempt from this screen.
	 */
	SsoHandler mSsoHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The SsoHandler built on a login tap needs this instance.
		mWeibo = Weibo.getInstance("YOUR_APP_KEY",
				"http://www.sample-app.example");

		// Must be read before initView, which decides from this token whether the login image is
		// shown.
		accessToken = AccessTokenKeeper.readAccessToken(context);

		dbHelper = new DataHelper(this);

		online = new CheckNetwork(this);

		initView();

		// 开启二级子线程
		ThreadPoolUtils.execute(new MyRunnable());
	}

	/**
	 * 二级子线程
	 */
	private class MyRunnable implements Runnable {

		@Override
		public void run() {
			try {
				// The pause keeps the start screen on view; after it, a missing, empty or expired
				// token makes run do nothing, leaving the user to tap the login image.
				Thread.sleep(1500);
				if (accessToken.getToken() != null
						&& !accessToken.getToken().equals("")
						&& accessToken.isSessionValid()) {
					goToActivity();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public void initView() {
		
		oauthLoginImg = (ImageView) findViewById(R.id.sina_weibo_login_btn);
		oauthLoginImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same test as the visibility check below; a tap while the session is still valid
				// does nothing.
				if (accessToken.getToken() == null
						|| accessToken.getToken().equals("")
						|| !accessToken.isSessionValid()) {
					
					if (online.online()) {
						// 进行认证
						mSsoHandler = new SsoHandler((Activity) context, mWeibo);
						mSsoHandler.authorize(new AuthDialogListener());

					} else {
						// Routed through the handler so the "network unavailable" toast is shown
						// by case 4.
						handler.sendEmptyMessage(4);
					}
				}
			}
		});

		// The login image is shown only when a new login is needed; with a valid token it is
		// hidden and MyRunnable navigates on its own.
		if (accessToken.getToken() == null
				|| accessToken.getToken().equals("")
				|| !accessToken.isSessionValid()) {

			oauthLoginImg.setVisibility(View.VISIBLE);
			
		} else {
			oauthLoginImg.setVisibility(View.GONE);
			
		}

		try {
			// If the package is not found, versionName stays "" and the label shows no version
			// number.
			versionName = getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		versionTex = (TextView) findViewById(R.id.versionTex);
		// The version name is appended to the label, so a versionName of "1.2" gives "知己知彼 Android
		// 1.2".
		versionTex.setText("知己知彼" + " Android " + versionName);
	}

	/**
	 * 该监听器接收授权结果。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mSsoHandler != null) {
			// The SsoHandler needs this result to finish authorization and call
			// AuthDialogListener.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Receives the outcome of SSO authorization; only onComplete moves the user forward, and the
	 * other three callbacks just show a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String remind_in = values.getString("remind_in");
			String uid = values.getString("uid");
			// The token object holds only the token string and expires_in; remind_in and uid are
			// saved separately to preferences below.
			accessToken = new Oauth2AccessToken(token, expires_in);
			// If the new session is not valid, nothing is saved, no toast appears and the user
			// stays on this screen.
			if (accessToken.isSessionValid()) {
				String date = new java.text.SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss").format(new java.util.Date(
						accessToken.getExpiresTime()));
				System.out.println("认证成功: " + "\r\n"
						+ "expires_in: " + expires_in + "\r\n有效期："
						+ date);
				try {
					// Only logs whether that class can be loaded; the result does not change the
					// login flow.
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
				}

				// Persisting the token lets the next launch's onCreate read it and skip login.
				AccessTokenKeeper.keepAccessToken(StartActivity.this,
						accessToken);
				SharedPreUtils.putToken(StartActivity.this.context, token);
				SharedPreUtils.putExpires(StartActivity.this.context,
						expires_in);
				SharedPreUtils.putRemind(StartActivity.this.context, remind_in);
				SharedPreUtils.putUid(StartActivity.this.context, uid);
				Toast.makeText(StartActivity.this, "认证成功", Toast.LENGTH_SHORT)
						.show();

				goToActivity();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Only case 4 is sent by the code shown here; case 3 repeats the login-tap logic using a
	 * freshly read token.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getApplicationContext(), "绑定成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// 获取屏幕分辨率
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				// 屏幕宽度（像素）
				int width = metric.widthPixels;
				// 屏幕高度（像素）
				int height = metric.heightPixels;
				// 屏幕密度
				float density = metric.density;
				// 屏幕密度DPI
				int densityDpi = metric.densityDpi;

				System.out.println("屏幕宽度（像素）:" + width + " 屏幕高度（像素）:" + height
						+ " 屏幕密度（0.75 / 1.0 / 1.5）:" + density + " 屏幕密度DPI（120 / 160 / 240）"
						+ densityDpi);
				break;
			case 3:
				// 从SharedPreferences中读取上次已保存好的AccessToken对象(uid和token和过期时间)
				Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
				// 判断AccessToken
				if (accessToken.getToken() == null
						|| accessToken.getToken().equals("")
						|| !accessToken.isSessionValid()) {

					if (online.online()) {
						// 进行认证
						mSsoHandler = new SsoHandler((Activity) context, mWeibo);
						mSsoHandler.authorize(new AuthDialogListener());
					} else {
						handler.sendEmptyMessage(4);
					}

				}
				break;

			case 4:
				Toast.makeText(getApplicationContext(), "网络不可用！",
						Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};

	/**
	 * 跳转到TabHost或者GuideView页面
	 */
	public void goToActivity() {
		/**
		 * 判断是否首次进入tabHost界面
		 * false为首次进入
		 * */
		boolean tabHostEntered = SharedPreUtils.getBooleanSharePre(context,
				"tabHostActIsFristCome", "is_first_come");
		// A false flag sends the user to the guide and then sets it to true. For example, the
		// first successful login opens the guide and the next one opens the tab host.
		if (tabHostEntered == false) {
			startActivity(new Intent(StartActivity.this.context,
					GuideViewActivity.class));
			SharedPreUtils.setBooleanSharePre(StartActivity.this.context,
					"tabHostActIsFristCome", "is_first_come", true);
			SharedPreUtils.setBooleanSharePre(StartActivity.this.context,
					"isComePhone", "isOpen", true);
			// Finishing removes the start screen, so Back from the next screen does not return
			// here.
			finish();

		} else {
			startActivity(new Intent(StartActivity.this.context,
					TabHostActivity.class));
			finish();
			// Called right after startActivity and finish so the zoom animations replace the
			// default transition.
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper created in onCreate.
		dbHelper.Close();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with MobclickAgent.onPause in onPause so the analytics library can time each
		// visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

}
