/*
 * Starts SearchService and shows its results as they arrive in broadcasts, appending each batch to
 * the list that SearchFriendsListAdapter displays. The handler runs every list change and dialog
 * step on the UI thread. A clear copies the list, marks those pairs' relations as cleared on a
 * worker thread, and then removes exactly those pairs. The receiver is registered once in onStart
 * and unregistered in onDestroy. The back button and the back key both open TabHostActivity and
 * finish.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.service.SearchService;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.adapter.SearchFriendsListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量搜寻粉丝页面
 * 
 */
public class SearchFriendsActivity extends Activity {

	private static final String TAG = "SearchFriendsActivity";
	
	/**
	 * 控件
	 */
	private Button backBtn;
	private Button clearBtn;
	private TextView topBarTex;
	
	private ListView rflistView;
	/**
	 * 参数
	 */
	private Context context = this;
	private SearchFriendsListAdapter adapter;

	/**
	 * Passed by reference to the adapter; broadcasts append to it and REMOVECLEARDIALOG prunes it.
	 */
	private List<LinkMan> linkmanPairsList;

	private DataHelper dbHelper;
	private CheckNetwork online = null;
	/**
	 * Null until the first onStart, which registers it.
	 */
	DataReceiver dataReceiver;
	
	/**
	 * 常量
	 */
	private static final int STARTSERVICE = 1;
	/**
	 * Message codes for the handler; STARTSERVICE is posted from onCreate and the others from
	 * clears and broadcasts.
	 */
	private static final int LISTCHANGE = 2;
	private static final int REMOVECLEARDIALOG = 3;
	private static final int SHOWCLEARDIALOG = 4;
	private static final int SHOWDIALOG = 5;
	private static final int CLEARDIALOG = 6;
	
	private static final int DIALOG_KEY = 110;
	private static final int CLEAR_DIALOG_KEY = 111;
	public static final int CMD_STOP_SERVICE = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friends);

		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		
		initUi();

		linkmanPairsList = new ArrayList<LinkMan>();
		// 初始化适配器
		adapter = new SearchFriendsListAdapter(context,linkmanPairsList);
		// Bound at once to the empty list, so rows appear as broadcasts arrive.
		rflistView.setAdapter(adapter);
		
		// Posted rather than run inline, so the service starts only after onCreate and the
		// lifecycle calls run with it, onStart among them, have returned and the receiver is in
		// place.
		handler.sendEmptyMessage(STARTSERVICE);	
	}

	private void initUi(){
		clearBtn = (Button) findViewById(R.id.search_top_bar_clear_btn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setIcon(R.drawable.icon);
				alert.setTitle("提示信息？");
				alert.setMessage("确定要清除全部推荐信息？");// 添加取消确认
				alert.setPositiveButton("确定",
						new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Copied here on the UI thread, as the receiver may add pairs to the
								// list while the clear runs.
								final List<LinkMan> clearList = new ArrayList<LinkMan>(linkmanPairsList);
								new Thread(new Runnable() {
									public void run() {
										handler.sendEmptyMessage(SHOWCLEARDIALOG);
										// Works on the copy; each pair's relation is fetched by
										// contact id and marked with is_clear = 1.
										for (LinkMan linkMan : clearList) {
											Relation rel = dbHelper
													.getRelByContactId(linkMan
															.getRelation()
															.getContact_id());
											rel.setIs_clear(1);
											int updateResult = dbHelper
													.updateRelation(rel);
											System.out.println("修改结果"
													+ updateResult);
										}

										// Passes the copy along, and because it holds the same
										// references, removeAll takes out just these pairs and
										// keeps any that came in during the clear.
										handler.obtainMessage(REMOVECLEARDIALOG, clearList).sendToTarget();
									}
								}).start();
							}
						});
				alert.setNegativeButton("取消",
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alert.create().show();
			}
		});

		backBtn = (Button) findViewById(R.id.search_top_bar_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same path as the back key in dispatchKeyEvent.
				startActivity(new Intent(context, TabHostActivity.class));
				finish();
			}
		});
		
		topBarTex = (TextView) findViewById(R.id.search_top_bar_tex);
		rflistView = (ListView) findViewById(R.id.search_friends_lv);
		rflistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The position indexes straight into the shared list.
				LinkMan linkMan = linkmanPairsList.get(position);
				Intent intent = new Intent();
				intent.setClass(context, TempProfileActivity.class);
				intent.putExtra("Contact_id", linkMan.getRelation()
						.getContact_id());
				startActivity(intent);
			}
		});
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LISTCHANGE:
				adapter.notifyDataSetChanged();
				break;
			case STARTSERVICE:
				//启动service
				Intent myIntent = new Intent(context,
						SearchService.class);
				startService(myIntent);
				// Stays up until the first broadcast sends CLEARDIALOG.
				showDialog(DIALOG_KEY);
				topBarTex.setText("正在加载中...");
				break;
			
			case CLEARDIALOG:
				removeDialog(DIALOG_KEY);
				break;
			case REMOVECLEARDIALOG:
				// The cleared pairs leave the list bound to the adapter here, on the UI thread.
				linkmanPairsList.removeAll((List<?>) msg.obj);
				adapter.notifyDataSetChanged();
				removeDialog(CLEAR_DIALOG_KEY);
				break;
			case SHOWCLEARDIALOG:
				showDialog(CLEAR_DIALOG_KEY);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		// 只注册一次，在onDestroy中注销
		if (dataReceiver == null) {
			dataReceiver = new DataReceiver();
			IntentFilter filter = new IntentFilter();
			// The action is this class's name, so only broadcasts sent with that action reach the
			// receiver.
			filter.addAction(SearchFriendsActivity.class.getName());
			this.registerReceiver(dataReceiver, filter);
		}
		super.onStart();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first press of the back key is taken and consumed; repeats, key releases and
		// other keys go to the default dispatch.
		boolean bReturnValue = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			startActivity(new Intent(context, TabHostActivity.class));
			finish();
			bReturnValue = true;
		} else {
			bReturnValue = super.dispatchKeyEvent(event);
		}
		return bReturnValue;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_KEY:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("正在加载,请稍候...");
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		case CLEAR_DIALOG_KEY:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("正在清除,请稍候...");
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onStart, which sets dataReceiver.
		this.unregisterReceiver(dataReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// umeng统计服务
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// umeng统计服务
		MobclickAgent.onPause(this);
	}

	private class DataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An isEnd broadcast only resets the title; any other carries a searchData batch that
			// is appended and shown.
			boolean isEnd = intent.getBooleanExtra("isEnd", false);
			if(isEnd){
				topBarTex.setText("搜寻好友");
			} else {
				// A receiver registered without a handler runs on the main thread, so the list
				// grows on the same thread the adapter reads it from.
				linkmanPairsList.addAll(intent
						.getParcelableArrayListExtra("searchData"));
				handler.sendEmptyMessage(LISTCHANGE);
			}
			// Sent for every broadcast, so the first one dismisses the loading dialog.
			handler.sendEmptyMessage(CLEARDIALOG);
		}

	}
}
