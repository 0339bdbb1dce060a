/*
 * Provides a test screen that exercises several app services by button. One button opens
 * SearchFriendsActivity, and another runs a Weibo user search and shows the raw response. A third
 * writes a fixed User record through DataHelper, and the last deletes contacts through
 * ContactsPersonUtils. onCreate loads the saved Weibo access token and uid before any button can
 * fire, and onDestroy closes the DataHelper.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.SearchAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DBtest extends Activity {

	private Context context = this;

	private List<Relation> relList;

	private DataHelper dbHelper;

	private List<ContactsPerson> conList;

	private String sinaUid = "";

	/**
	 * The token is static, so every DBtest instance shares one token; each onCreate overwrites it
	 * with the value AccessTokenKeeper has saved.
	 */
	private static Oauth2AccessToken accessToken;

	private int cursor = 0;

	private int sinaFriendCount = 200;

	private boolean trim_status = false;

	private CheckNetwork online = null;

	private int firstResult = 0;

	private int maxResult = 20;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.db_test);
		dbHelper = new DataHelper(this);
		online = new CheckNetwork(context);
		// The token is read here rather than in the click handler, so the search uses the token
		// that was stored when the screen was created.
		accessToken = AccessTokenKeeper.readAccessToken(context);
		sinaUid = SharedPreUtils.getUid(context);

		final Button button = (Button) this
				.findViewById(R.id.addContactsPersonBtn);
		final Button addBtn = (Button) this.findViewById(R.id.button1);
		Button selectBtn = (Button) this.findViewById(R.id.button2);
		Button updateBtn = (Button) this.findViewById(R.id.button3);
		Button delBtn = (Button) this.findViewById(R.id.button4);
		relList = new ArrayList<Relation>();

		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DBtest.this,
						SearchFriendsActivity.class));
			}
		});
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Searches Weibo users for a fixed name, asking for 10 results, using the token
				// loaded in onCreate.
				SearchAPI api = new SearchAPI(accessToken);
				api.users("王菲", 10, new RequestListener() {

					// Both failure callbacks have empty bodies, so only a completed search
					// produces any output.
					@Override
					public void onIOException(IOException arg0) {

					}

					@Override
					public void onError(WeiboException arg0) {

					}

					@Override
					public void onComplete(final String response) {

						// Wrapping in runOnUiThread makes the message show from the UI thread
						// whichever thread delivers the callback; the same text is also printed to
						// standard output.
						runOnUiThread(new Runnable() {
							public void run() {
								MessageUtils.showTaskQueueMsg(response, context);
								System.out.println(response);
							}
						});

					}
				});
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds a User entirely from fixed sample values, so every tap sends the same
				// record to updateWeiboUser.
				User user = new User(1716946867L, "哈哈哈哈", "",
						"http: //tp4.sinaimg.cn/1000000000/50/10000000000/1",
						"/mnt/sdcard/iknowingContacts/weiboicon/Demo_User.jpg",
						"http: //tp4.sinaimg.cn/1000000000/180/10000000000/1",
						"demo_user", "Demo_User", 31, 15, "上海 浦东新区",
						"java 搜索引擎开发，数据挖掘 ", "m", 11, 123, 124, 45, "屌丝",
						79418128l);
				int count = dbHelper.updateWeiboUser(user);
				// Prints the count that updateWeiboUser returns, exactly as it comes back.
				System.out.println(count);

			}
		});
		delBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs straight from the click, with no confirmation prompt in between, passing
				// this activity as the context.
				ContactsPersonUtils.delAllContacts(DBtest.this);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate; the update button relies on it, so it stays open
		// until the activity is destroyed.
		dbHelper.Close();
	}

	public void onResume() {
		super.onResume();
		// This call is paired with onPause below so Umeng analytics can time this screen's visible
		// session.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
