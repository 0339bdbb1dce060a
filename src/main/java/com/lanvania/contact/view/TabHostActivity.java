/*
 * Runs the main tabbed screen and starts three background services when it is created. Custom
 * bottom image buttons do not switch tabs themselves; each posts a message code, and the handler
 * swaps every icon between its _1 (unselected) and _2 (selected) drawable before selecting the tab
 * by tag. A broadcast receiver, registered once in onStart and unregistered in onDestroy, records
 * a "has new" flag and posts REDDOTVISIBLE to show a red dot. Opening the contacts tab hides that
 * dot again. Back must be pressed twice within 2 seconds to close the screen.
 */
package com.lanvania.contact.view;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.service.PhoneListenService;
import com.lanvania.contact.service.RecommendService;
import com.lanvania.contact.service.TimerDownloadService;
import com.lanvania.contact.utils.SharedPreUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts three tabs (trends, contacts, myself). They are switched through custom image buttons and
 * handler messages rather than the tab indicators. Also starts three services.
 */
public class TabHostActivity extends TabActivity {

	public static final String TAB_TRENDS = "tabTrends";

	public static final String TAB_LINKMAN = "tabLinkMan";

	public static final String TAB_MYSELF = "tabMyself";
	
	public static final String TAB_MORE = "tabMore";

	/**
	 * Static, so after onCreate these fields hold the views of the most recently created instance.
	 */
	public static TabHost tabHost;

	public static RadioGroup group;

	public static ImageView tabTrendsImg;

	public static ImageView tabLinkImg;

	public static ImageView tabMyselfImg;

	private static Boolean isExit = false;

	private static Boolean hasTask = false;
	
	/**
	 * Cancelled in onDestroy together with the receiver cleanup.
	 */
	Timer tExit = new Timer();
	
	private ImageView redDotImg;
	
	public static LinearLayout mainTabLiner;
	
	/**
	 * Kept apart from the tab codes 1–4 so the handler can tell the red-dot request from a tab
	 * switch.
	 */
	private static final int REDDOTVISIBLE = 5;
	
	DataReceiver dataReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		
		// All three services are started again each time onCreate runs.
		Intent service = new Intent(this, PhoneListenService.class);
		startService(service);

		Intent recommendIntent = new Intent(this, RecommendService.class);
		startService(recommendIntent);

		startService(new Intent(this, TimerDownloadService.class));
		
		mainTabLiner = (LinearLayout) findViewById(R.id.main_tab_liner);
		tabTrendsImg = (ImageView) findViewById(R.id.radio_often_btn);
		tabLinkImg = (ImageView) findViewById(R.id.radio_linkman_btn);
		tabMyselfImg = (ImageView) findViewById(R.id.radio_myself_btn);
		redDotImg = (ImageView) findViewById(R.id.red_dot_img);

		tabHost = getTabHost();

		// Tabs are added in order trends, linkman, myself, so index 0 below is trends; the text
		// indicators carry only the tag, and the image buttons do the switching.
		tabHost.addTab(tabHost
				.newTabSpec(TAB_TRENDS)
				.setIndicator(TAB_TRENDS)
				.setContent(
						new Intent(TabHostActivity.this, TrendsActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec(TAB_LINKMAN)
				.setIndicator(TAB_LINKMAN)
				.setContent(
						new Intent(TabHostActivity.this,
								LinkManActivity.class)));

		tabHost.addTab(tabHost.newTabSpec(TAB_MYSELF)
				.setIndicator(TAB_MYSELF)
				.setContent(
						new Intent(TabHostActivity.this, MyselfActivity.class)));
		tabHost.setCurrentTab(0);
		// Set directly because the handler is not involved at startup, so the highlighted icon
		// must match tab 0 by hand.
		tabTrendsImg.setImageResource(R.drawable.bottomicon1_2);

		tabTrendsImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(1);

			}
		});

		tabLinkImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(2);

			}
		});

		tabMyselfImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The myself button uses code 4; case 3 only resets all icons to unselected and
				// switches no tab.
				handler.sendEmptyMessage(4);
			}
		});

	}

	
	
	@Override
	protected void onStart() {
		//消息接收广播，只注册一次，onDestroy中注销
		if (dataReceiver == null) {
			dataReceiver = new DataReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lanvania.contact.view.TabHostActivity");
			registerReceiver(dataReceiver, filter);
		}
		super.onStart();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tabLinkImg.setImageResource(R.drawable.bottomicon2_1);
				tabMyselfImg.setImageResource(R.drawable.bottomicon4_1);
				tabTrendsImg.setImageResource(R.drawable.bottomicon1_2);
				tabHost.setCurrentTabByTag(TAB_TRENDS);
				break;
			case 2:
				tabTrendsImg.setImageResource(R.drawable.bottomicon1_1);
				tabMyselfImg.setImageResource(R.drawable.bottomicon4_1);
				tabLinkImg.setImageResource(R.drawable.bottomicon2_2);
				tabHost.setCurrentTabByTag(TAB_LINKMAN);
				// Viewing the contacts tab clears the new-item marker that REDDOTVISIBLE showed.
				redDotImg.setVisibility(View.GONE);
				break;
			case 3:
				tabTrendsImg.setImageResource(R.drawable.bottomicon1_1);
				tabLinkImg.setImageResource(R.drawable.bottomicon2_1);
				tabMyselfImg.setImageResource(R.drawable.bottomicon4_1);
				break;
			case 4:
				tabTrendsImg.setImageResource(R.drawable.bottomicon1_1);
				tabLinkImg.setImageResource(R.drawable.bottomicon2_1);
				tabMyselfImg.setImageResource(R.drawable.bottomicon4_2);
				tabHost.setCurrentTabByTag(TAB_MYSELF);

				break;
				
			case REDDOTVISIBLE:
				redDotImg.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	private long mExitTime;

	// 再次点击返回键退出
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// mExitTime starts at 0, so the first press only shows the toast and records time t. A
			// second press at t+1500 finishes the screen, while one at t+2500 shows the toast
			// again and resets t. The repeat-count check above ignores a held-down key.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				System.gc();
			}
			// The Back event is always consumed, so TabActivity's default Back handling never
			// runs.
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the single registration done in onStart.
		unregisterReceiver(dataReceiver);
		tExit.cancel();
		super.onDestroy();
	}
	
	/**
	 * 接收信息的广播
	 *
	 */
	private class DataReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false; every broadcast overwrites the stored flag, but
			// only true shows the dot, and false does not hide it.
			boolean isHaveNew = intent.getBooleanExtra("isHaveNew", false);
			SharedPreUtils.setBooleanSharePre(context, "isNewVisible", "isV", isHaveNew);
			if (isHaveNew) {
				handler.sendEmptyMessage(REDDOTVISIBLE);
			}
		}
	}
	
}
