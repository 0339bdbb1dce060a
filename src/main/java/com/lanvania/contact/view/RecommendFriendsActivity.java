/*
 * Loads recommended contact pairs from the local database on a worker thread and lists them with
 * name, screen name, match reason, avatar and an add button. Worker threads and clicks post
 * message codes to the handler, which shows and removes the progress dialogs built in
 * onCreateDialog and refreshes the adapter on the UI thread. The pair list is shared by the load
 * thread, the clear thread, the adapter and the item click listener. The adapter is attached only
 * once the load has finished. The helper's own monitor, together with dbClosed, orders onDestroy's
 * close against any load or clear still running.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 推荐粉丝页面
 * 
 */
public class RecommendFriendsActivity extends Activity {

	private static final String TAG = "RecommendFriendsActivity";

	/**
	 * 控件
	 */
	private Button backBtn;
	private Button clearBtn;
	private ListView rflistView;
	/**
	 * 参数
	 */
	private Context context = this;
	/**
	 * Created in onCreate but set on the ListView only when SETADAPTER arrives, so getView never
	 * reads the list while the load thread is filling it.
	 */
	private RecommendFriendsListAdapter adapter;

	/**
	 * Filled by the load thread, read by the clear thread, emptied on the UI thread in
	 * REMOVECLEARDIALOG, and rebuilt by the add button.
	 */
	private List<LinkMan> linkmanPairsList;

	private DataHelper dbHelper;
	/** Set by onDestroy, under the helper's lock, once the helper is closed. */
	private boolean dbClosed = false;
	private CheckNetwork online = null;

	/**
	 * 常量
	 */
	private static final int SETADAPTER = 1;
	/**
	 * Each background task sends a SHOW code before its work and the matching REMOVE code after
	 * it, so its progress dialog stays up for exactly that span.
	 */
	private static final int SHOWDIALOG = 2;
	private static final int REMOVECLEARDIALOG = 3;
	private static final int SHOWCLEARDIALOG = 4;
	private static final int SHOWADDDIALOG = 5;
	private static final int REMOVEADDDIALOG = 6;

	/**
	 * Ids for showDialog and removeDialog; removeDialog discards the dialog, so the next
	 * showDialog with the same id builds a new one.
	 */
	private static final int DIALOG_KEY = 110;
	private static final int CLEAR_DIALOG_KEY = 111;
	private static final int ADD_DIALOG_KEY = 112;
	public static final int CMD_STOP_SERVICE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_friends);

		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);

		initUi();

		// Made before the thread starts; the adapter reads this same list by reference, with no
		// copy.
		linkmanPairsList = new ArrayList<LinkMan>();
		// 初始化适配器
		adapter = new RecommendFriendsListAdapter();
		new Thread(new Runnable() {
			public void run() {
				// Queued before SETADAPTER, so the handler always shows the dialog before it
				// removes it.
				handler.sendEmptyMessage(SHOWDIALOG);
				// Holds the helper so that onDestroy closes it only after this read, or before it.
				synchronized (dbHelper) {
					if (!dbClosed) {
						// If the helper is already closed the list stays empty, and SETADAPTER is
						// still sent.
						linkmanPairsList.addAll(dbHelper.getRecommendInfo());
					}
				}
				// Sent after the lock is released, so the adapter is bound only once the rows are
				// in the list.
				handler.sendEmptyMessage(SETADAPTER);
			}
		}).start();

	}

	private void initUi() {
		clearBtn = (Button) findViewById(R.id.recommend_top_bar_clear_btn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setIcon(R.drawable.icon);
				alert.setTitle("提示信息？");
				alert.setMessage("确定要全部这些推荐信息？");// 添加取消确认
				alert.setPositiveButton("确定",
						new AlertDialog.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								new Thread(new Runnable() {
									public void run() {
										handler.sendEmptyMessage(SHOWCLEARDIALOG);
										// Holds the helper, as the load does, so that onDestroy closes it
										// only after the clear, or before it starts.
										synchronized (dbHelper) {
											if (!dbClosed) {
												// Each loaded pair's relation is fetched again by
												// contact id and marked with is_clear = 1; the rows
												// leave the list only later, on the UI thread.
												for (LinkMan linkMan : linkmanPairsList) {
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
											}
										}

										// Sent even when the loop was skipped, so the dialog is
										// removed and the list emptied in both cases.
										handler.sendEmptyMessage(REMOVECLEARDIALOG);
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

		backBtn = (Button) findViewById(R.id.recommend_top_bar_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		rflistView = (ListView) findViewById(R.id.recommend_friends_lv);
		rflistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The position indexes straight into the shared list, just as getItem and
				// getItemId return the position itself.
				LinkMan linkMan = linkmanPairsList.get(position);
				Intent intent = new Intent();
				intent.setClass(context, TempProfileActivity.class);
				intent.putExtra("Contact_id", linkMan.getRelation()
						.getContact_id());
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Built on the UI thread at field initialisation, so messages posted from worker threads run
	 * here, one at a time, alongside the adapter's reads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SETADAPTER:
				// First attach; from here the ListView calls getCount and getView on the shared
				// list.
				rflistView.setAdapter(adapter);
				removeDialog(DIALOG_KEY);
				break;
			case SHOWDIALOG:
				showDialog(DIALOG_KEY);
				break;
			case REMOVECLEARDIALOG:
				// The list bound to the adapter is emptied here, on the UI thread.
				if (!linkmanPairsList.isEmpty()) {
					linkmanPairsList.clear();
				}
				removeDialog(CLEAR_DIALOG_KEY);
				// Called after the clear so the ListView redraws with no rows.
				adapter.notifyDataSetChanged();
				break;
			case SHOWCLEARDIALOG:
				showDialog(CLEAR_DIALOG_KEY);
				break;
			case SHOWADDDIALOG:
				showDialog(ADD_DIALOG_KEY);
				break;
			case REMOVEADDDIALOG:
				// Refreshes the rows after the add click has rebuilt the list from the database.
				adapter.notifyDataSetChanged();
				removeDialog(ADD_DIALOG_KEY);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the activity's list directly, so every position is an index into linkmanPairsList.
	 */
	public class RecommendFriendsListAdapter extends BaseAdapter {

		/**
		 * One holder field, reassigned on each getView call to the holder of the row being bound.
		 */
		public ViewHolder holder = null;
		protected LayoutInflater mInflater = LayoutInflater
				.from(RecommendFriendsActivity.this.context);

		private ImageDownloader imageDownloader = ImageDownloader
				.getInstance(context);

		@Override
		public int getCount() {
			return linkmanPairsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the pair; callers look the pair up in the list
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void addRemoveItem(int index){
			final LinkMan linkMan = linkmanPairsList.get(index);
			
		}
		
		/**
		 * The index must lie in 0..size-1, or the list throws IndexOutOfBoundsException; the
		 * refresh follows the removal.
		 */
		public void removeItem(int index) {
			linkmanPairsList.remove(index);
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated and its holder stored in the tag; a recycled view hands
			// back its holder, so findViewById runs once per view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.recommend_list_item,
						null);
				holder.userFriendImg = (ImageView) convertView
						.findViewById(R.id.rli_thumb_img);
				holder.personNameTv = (TextView) convertView
						.findViewById(R.id.rli_person_name_tv);
				holder.userNameTv = (TextView) convertView
						.findViewById(R.id.rli_weibo_name_Tex);
				holder.matchConditionTv = (TextView) convertView
						.findViewById(R.id.rli_match_condition_Tex);
				holder.addBtn = (Button) convertView
						.findViewById(R.id.rli_add_btn);
				holder.addYetBtn = (Button) convertView
						.findViewById(R.id.rli_add_yet_btn);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final LinkMan linkMan = linkmanPairsList.get(position);

			holder.personNameTv.setText(linkMan.getRelation().getContact_name());
			holder.userNameTv.setText(linkMan.getUser().getScreen_name());
			// 匹配条件
			switch (linkMan.getRelation().getMarch_condition()) {
			case 1:
				holder.matchConditionTv.setText("(服务器纪录已关联)");
				break;
			case 2:
				holder.matchConditionTv.setText("(邮箱完全相同)");
				break;
			case 3:
				holder.matchConditionTv.setText("(备注名完全相同)");
				break;
			case 4:
				holder.matchConditionTv.setText("(姓名完全相同)");
				break;
			case 5:
				holder.matchConditionTv.setText("(备注名部份相同)");
				break;
			case 6:
				holder.matchConditionTv.setText("(姓名部份相同)");
				break;
			default:
				break;
			}
			String thumbnail = linkMan.getUser().getAvatar_large();
			// Only a non-null, non-empty URL is handed to the downloader; otherwise the image view
			// is not touched.
			if (thumbnail != null && !thumbnail.isEmpty()) {
				imageDownloader.download(thumbnail, holder.userFriendImg);
			}

			// 状态1为已添加
			if (linkMan.getRelation().getStatus() != 1) {
				holder.addBtn.setVisibility(View.VISIBLE);
				holder.addYetBtn.setVisibility(View.GONE);

				// Rebound on every getView so the listener captures this row's pair, even when the
				// view is recycled.
				holder.addBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The listener runs on the UI thread, so both dialog messages are handled
						// only after this click returns.
						handler.sendEmptyMessage(SHOWADDDIALOG);
						Relation rel = dbHelper.getRelByContactId(linkMan
								.getRelation().getContact_id());
						if (rel != null) {
							rel.setStatus(1);
							rel.setUpdate_time(new Date());
							// A result of -1 means failure; on success the whole list is reloaded
							// from the database.
							if (dbHelper.updateRelation(rel) != -1) {
								MessageUtils
										.showCustomMsg(context, "添加成功!");
								if (!linkmanPairsList.isEmpty()) {
									linkmanPairsList.clear();
								}
								linkmanPairsList.addAll(dbHelper
										.getRecommendInfo());
							} else {
								MessageUtils
										.showCustomMsg(context, "添加失败！");
							}

						}
						handler.sendEmptyMessage(REMOVEADDDIALOG);
					}
				});

			} else {
				holder.addBtn.setVisibility(View.GONE);
				holder.addYetBtn.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		/**
		 * Holds the row's child views so that binding a recycled row needs no lookups.
		 */
		private class ViewHolder {
			public ImageView userFriendImg;
			public TextView personNameTv;
			public TextView userNameTv;
			public TextView matchConditionTv;
			public Button addBtn;
			public Button addYetBtn;
		}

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
		case ADD_DIALOG_KEY:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("正在添加,请稍候...");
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
		// Waits for a load or clear thread that is still using the helper.
		synchronized (dbHelper) {
			// Closing and setting the flag under the same lock means a worker that takes the lock
			// afterwards sees dbClosed and skips the helper.
			dbHelper.Close();
			dbClosed = true;
		}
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
}
