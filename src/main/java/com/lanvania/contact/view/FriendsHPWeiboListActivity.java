/*
 * Shows one contact's linked Weibo profile and the statuses that profile has posted, as a
 * pull-to-refresh list with load-more paging. onCreate reads the contact passed in the intent and
 * looks up the stored relation and user. It then fills the header through loadingLinkmanImg, which
 * starts GetOneselfWeiboTask to fetch the first page. Later pages and refreshes go through
 * getNewWeiboStatusesListInfo. Every network reply goes back to the main thread as a numbered
 * handler message, and that handler is what changes statuList, the adapter and the paging state.
 * Long-pressing a status offers copy, view picture and favourite.
 */
package com.lanvania.contact.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.Statuses;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.ui.adapter.OneselfWiboListAdapter;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.lanvania.contact.view.showImage.ShowImgAct;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.ActivityInvokeAPI;
import com.weibo.sdk.android.api.FavoritesAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: FriendsHPWeiboListActivity
 * @Description: 朋友微博列表
 */
public class FriendsHPWeiboListActivity extends Activity {

	private static final String TAG = "FriendsHPWeiboListActivity";
	/**
	 * Id that showDialog in the task's onPreExecute and removeDialog in message 12 both pass, and
	 * that onCreateDialog matches to build the progress dialog.
	 */
	private static final int DIALOG_KEY = 1;
	
	@SuppressWarnings("unused")
	private TextView weiboCollect,weiboCountNum,weiboFans;

	private TextView contactsNameTex, weiboNameTex, weiboRemarkTex, locationTex;
	
	private DataHelper dbHelper;
	private TextView topBarTex; 
	private ImageView weiboPhotoImg, genderFimg, genderMimg;
	private Button backBtn, toHPBtn;
	private XListView weiboListView;
	private LinearLayout listViewHandView; 
	/**
	 * The list the adapter was built on. It is filled by the first-page task, by message 11 and by
	 * the two Sina loaders, and cleared on refresh.
	 */
	public List<Status> statuList = null;
	private OneselfWiboListAdapter adapter;
    private Context context = FriendsHPWeiboListActivity.this;
	
    /**
     * Page number of the last page asked for, counting from 1. Refresh resets it, load more raises
     * it and message 13 lowers it again.
     */
    private int weiboPage = 1;
    private int weiboCount = 20; 
    
	private CheckNetwork online = null;
	private User user;
	private LinkMan linkMan;
	private Relation relation;
	private ImageDownloader imageDownloader;
	/**
	 * Static, so every instance shares one token. Each onCreate reads it again from
	 * AccessTokenKeeper.
	 */
	private static Oauth2AccessToken accessToken;

	private SyncImageLoader syncImageLoader;
	
	/**
	 * The order matters: the long-press listener switches on the index into this array.
	 */
	static final String[] longClickItems = new String[] {"复制文本", "浏览大图", "收藏", "取消"};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.friends_home_weibo_list_page);
		// Read before any request is built, since both StatusesAPI and FavoritesAPI are created
		// with this token.
		accessToken = AccessTokenKeeper.readAccessToken(this.context);
		
		initUi();
		imageDownloader  = ImageDownloader.getInstance(context);
		statuList = new ArrayList<Status>();
		adapter = new OneselfWiboListAdapter(context, statuList, weiboListView);
		syncImageLoader = new SyncImageLoader();
		
		dbHelper = new DataHelper(this.context);
		
		online = new CheckNetwork(this.context);
		// The contact comes in as a serializable extra. The relation is looked up by its contact
		// id and the user by its site uid. When there is no contact, nothing is shown and nothing
		// is loaded.
		linkMan = (LinkMan) this.getIntent().getExtras().getSerializable("linkMan");
		if(linkMan != null){
			relation = dbHelper.getRelByContactId(linkMan.getRelation().getContact_id());
			user = dbHelper.getUserByUid(String.valueOf(linkMan.getRelation().getSite_uid()));
			
			// runOnUiThread runs the action at once when called on the main thread, so the header
			// is filled and the first load starts during onCreate.
			FriendsHPWeiboListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					loadingLinkmanImg();
				}
			});
		}
	}
	private void initUi(){
		topBarTex = (TextView) findViewById(R.id.oneself_weibo_top_bar_tex);
		
		weiboListView = (XListView) findViewById(R.id.oneself_weibo_listview);//列表
		// Not selectable, like XListView's own header: a tap or long press on it reaches no status.
		weiboListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.weibo_list_hand, null), null, false);
		
		
		weiboListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count the header rows ahead of the first status, so subtracting 2
				// gives the statuList index: position 2 maps to index 0.
				FriendsHPWeiboListActivity.this.showItemDialog(position - 2);
				return true;
			}
		});
		weiboListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Same position-to-index mapping as the long press. The status id is passed as
				// text to open the status detail.
				final Status status = statuList.get(position - 2);
				String sid = String.valueOf(status.getId());
				
				ActivityInvokeAPI.openDetail(FriendsHPWeiboListActivity.this, sid);
			} 
			 
		});
		// Turns on the load-more footer, whose events reach xWeiboLVListener along with
		// pull-to-refresh.
		weiboListView.setPullLoadEnable(true);
		weiboListView.setXListViewListener(xWeiboLVListener);
		
		weiboPhotoImg = (ImageView) findViewById(R.id.weibo_page_friends_photo_img);
		weiboPhotoImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full-size avatar, named by the user's id and taken from the large
				// avatar URL.
				String imgName = "";
				String avatarImgUrl = "";
				if (imgName!= null && avatarImgUrl != null) {
					imgName =String.valueOf(user.getId());
					avatarImgUrl = user.getAvatar_large();
					Intent intent = new Intent();
					intent.setClass(context, ShowImgAct.class);
					intent.putExtra("imgName", imgName);
					intent.putExtra("avatarImgUrl", avatarImgUrl);
					FriendsHPWeiboListActivity.this.startActivity(intent);
				}
			}
		});
		weiboNameTex = (TextView) findViewById(R.id.weibo_page_weibo_name_tx);
		weiboRemarkTex = (TextView) findViewById(R.id.weibo_page_remark_tx);
		contactsNameTex = (TextView) findViewById(R.id.weibo_page_friends_phone_name_tx);
		locationTex = (TextView) findViewById(R.id.weibo_page_location_tex);
		genderFimg = (ImageView) findViewById(R.id.weibo_page_gender_w_img);
		genderMimg = (ImageView) findViewById(R.id.weibo_page_gender_m_img);
		//返回
		backBtn = (Button) findViewById(R.id.weibo_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendsHPWeiboListActivity.this.finish();
			}
		});
		//去好友主页
		toHPBtn = (Button) findViewById(R.id.weibo_page_to_hp_btn);
		toHPBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the friend's home page only while the database still holds a relation for
				// this contact id. Otherwise message 10 reports that the link was removed.
				if(dbHelper.isHaveContactRelation("",linkMan.getRelation().getContact_id())) {
					Bundle myBundle = new Bundle();
					Intent intent = new Intent();
					intent.setClass(context, FriendsHPActivity.class);
					myBundle.putSerializable("linkMan", linkMan);
					intent.putExtras(myBundle);
					startActivity(intent);
				}else{
					handler.sendEmptyMessage(10);//取消关联
				}
			}
		});
	}
	/**
	 * Both callbacks wait 500 ms on the handler and then reuse getNewWeiboStatusesListInfo. They
	 * differ only in how they set weiboPage and whether they empty the list first.
	 */
	XListView.IXListViewListener xWeiboLVListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					weiboPage = 1;
					// Refresh empties the list and redraws it at once, so the list stays blank
					// until the first page comes back through message 11.
					if(!statuList.isEmpty()){
						statuList.clear();
					}	
					adapter.notifyDataSetChanged();
					getNewWeiboStatusesListInfo();
				}
			}, 500);
		}
		@Override
		public void onLoadMore() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					weiboPage = weiboPage + 1;
					getNewWeiboStatusesListInfo();
				}
			}, 500);
		}
	};
	
	/**
	 * 结束下拉刷新和加载更多
	 */
	private void onPLoad() {
		weiboListView.stopRefresh();
		weiboListView.stopLoadMore();
	}
	/**
	 * 获取朋友新浪微博新API
	 */
	private void getNewWeiboStatusesListInfo(){
		// Replies are never applied here. Success sends message 11 with the parsed Statuses, or
		// with null when the body was null, and failures send 13.
		if(online.online()){
			StatusesAPI api = new StatusesAPI(accessToken);
			// Asks for weiboCount statuses on page weiboPage. With the count of 20, page 3 covers
			// the 41st to 60th statuses.
			api.userTimeline(user.getId(), Long.parseLong("0"), Long.parseLong("0"), weiboCount, weiboPage, false, WeiboAPI.FEATURE.ALL, false, new RequestListener() {
				@Override
				public void onComplete(String json) {
					Statuses statuses = null;
					if (json != null) {
						statuses = JsonTools.fromJson(json, Statuses.class);
					}
					// The page is appended, the list redrawn and the pull indicators stopped through
					// the handler, so the adapter's list is touched on the thread that created it.
					handler.obtainMessage(11, statuses).sendToTarget();
				}
				@Override
				public void onIOException(IOException e) {
					handler.sendEmptyMessage(13);
				}
				@Override
				public void onError(WeiboException e) {
					handler.sendEmptyMessage(13);
				}
			});
		}else{
			// Offline, message 1 shows the warning and 13 rolls back the page and stops the pull
			// indicators.
			handler.sendEmptyMessage(1);
			handler.sendEmptyMessage(13);
		}
	}

	/**
	 * Synchronous reload through Sina.getStatuses on the calling thread. It resets to page 1,
	 * replaces the list contents and then redraws.
	 */
	@SuppressWarnings("deprecation")
		private void getNewWeiboListInfo() {
			
			weiboPage = 1;
			if(!statuList.isEmpty()){
				statuList.clear();
			}
			
			if(online.online()){
				statuList
				.addAll(Sina.getStatuses(String.valueOf(user.getId()), 
						FriendsHPWeiboListActivity.this, weiboPage, weiboCount));
			}else{
				handler.sendEmptyMessage(1);
			}
			adapter.notifyDataSetChanged();
	
		}
		/**
		 * Synchronous next page through Sina.getStatuses, appended to statuList on the calling
		 * thread.
		 */
		private void getMoreWeiboListInfo() {
			
			weiboPage = weiboPage + 1;
			if(online.online()){
				statuList.addAll(Sina.getStatuses(String.valueOf(user.getId()), 
						FriendsHPWeiboListActivity.this, weiboPage, weiboCount));
			}else{
				handler.sendEmptyMessage(1);
			}
		}

	
	/**
	 * 监听事件
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 offline, 2 avatar image, 3 profile text, 4 start loading, 5 and 6
			// copy result, 7 no picture, 8 and 9 favourite result, 10 relation gone, 11 page
			// appended, 12 first page loaded, 13 page not loaded.
			switch (msg.what) {
			case 1:	
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", FriendsHPWeiboListActivity.this.context);
				break;
			case 2:
				// loadImageFromUrl returns the drawable directly, so the loading runs on the
				// thread handling this message. The screen name is passed along with the image
				// directory.
				try {
					Drawable drawable = SyncImageLoader.loadImageFromUrl(
							Setting.WEIBO_IMAGE_DIR_PATH,
							user.getScreen_name(), 0,
							user.getAvatar_large());
					weiboPhotoImg.setImageDrawable(drawable);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				contactsNameTex.setText(linkMan.getRelation().getContact_name());
				weiboNameTex.setText(user.getScreen_name());
				if(user.getRemark() != null && !"".equals(user.getRemark())){
					weiboRemarkTex.setText( "("+user.getRemark()+")");
				}
				
				locationTex.setText(user.getLocation());
				// Shows the icon for "f" or "m" and hides the other one. Any other value leaves
				// both icons as they are.
				if(user.getGender().equals("f")){
					genderFimg.setVisibility(View.VISIBLE);
					genderMimg.setVisibility(View.GONE);
				}else if(user.getGender().equals("m")){
					genderMimg.setVisibility(View.VISIBLE);
					genderFimg.setVisibility(View.GONE);
				}
				break;
			case 4:
					// Starts a fresh first-page task, which shows the progress dialog again.
					new GetOneselfWeiboTask().execute("");
					break;
			case 5:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "复制成功！");
				break;
			case 6:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "复制失败！");
				break;
			case 7:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "无图片浏览！");
				break;
			case 8:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "收藏成功！");
				break;
			case 9:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "收藏失败！");
				break;
			case 10:
				MessageUtils.showCustomMsg(FriendsHPWeiboListActivity.this.context, "已取消关联！");
				break;
			case 13:
				// The page that was not loaded is not counted, so the next load more asks for it again.
				weiboPage = weiboPage - 1;
			case 11:
				if (msg.obj != null) {
					statuList.addAll(((Statuses) msg.obj).getStatuses());
				}
				adapter.notifyDataSetChanged();
				onPLoad();
				break;
			case 12:
				// The adapter is attached only when the first page arrives or fails to; later
				// refreshes and pages only notify it through message 11.
				weiboListView.setAdapter(adapter);
				// Falls through to default, which only breaks.
				removeDialog(DIALOG_KEY);
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Only DIALOG_KEY builds a dialog, a cancelable spinner. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case DIALOG_KEY:
			dialog = new ProgressDialog(FriendsHPWeiboListActivity.this);
			dialog.setMessage("正在加载,请稍候...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;
		}
		return dialog;
	}
	
	/**
	 * 长按显示dialog
	 */
	private void showItemDialog(final int index) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("长按功能操作");
		DialogInterface.OnClickListener itemListener= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// index is the already-shifted statuList index from the long-press listener. The
				// status is read when an item is chosen, not when the dialog opens.
				final Status status = statuList.get(index);
				String strText = status.getText();
				String imgName = "";
				String originalPicUrl = "";

				// A repost is shown by its original, so the picture and its name come from the
				// retweeted status when there is one. The copied text is always the outer status's
				// own text.
				if (status.getRetweeted_status() != null) {
					imgName =String.valueOf(status.getRetweeted_status().getId());
					originalPicUrl = status.getRetweeted_status().getOriginal_pic();
				}else {
					imgName =String.valueOf(status.getId());
					originalPicUrl = status.getOriginal_pic();
				}
				// which follows the order of longClickItems: 0 copy, 1 view picture, 2 favourite. 3
				// (cancel) falls to default and does nothing.
				switch (which) {
					case 0:// 复制
						try {
							@SuppressWarnings("deprecation")
							ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); // 系统剪切板服务
							clip.setText(strText);
							
							handler.sendEmptyMessage(5);
						} catch (Exception e) {
							handler.sendEmptyMessage(6);
							e.printStackTrace();
						}
						break;
					case 1://图片，浏览图片
						// imgName is never null here, so the choice rests on whether the status
						// has an original picture URL. Without one, message 7 reports that there
						// is no picture.
						if (imgName!= null && originalPicUrl != null) {
							Intent intent = new Intent();
							intent.setClass(context, ShowImgAct.class);
							intent.putExtra("imgName", imgName);
							intent.putExtra("avatarImgUrl", originalPicUrl);
							FriendsHPWeiboListActivity.this.startActivity(intent);
						}else{
							handler.sendEmptyMessage(7);
						}
						break;
					case 2://收藏
						// The favourite request is started from a pool thread. Its listener
						// reports 8 on success and 9 on an I/O or API error, and 1 when offline.
						final FavoritesAPI api = new FavoritesAPI(accessToken); //微博api接口类
						
						class MyRunnable implements Runnable{

							@Override
							public void run() {
								if (online.online()) {
									api.create(status.getId(), new RequestListener() {

										@Override
										public void onIOException(IOException e) {
											handler.sendEmptyMessage(9);
										}

										@Override
										public void onError(WeiboException e) {
											handler.sendEmptyMessage(9);
										}

										@Override
										public void onComplete(String response) {
											
											handler.sendEmptyMessage(8);
										}
									});
								}else {
									handler.sendEmptyMessage(1);
								}
							}
							
						}
						// The dialog's click handler returns right away, and the result arrives
						// later as a handler message.
						ThreadPoolUtils.execute(new MyRunnable());
						
						break;
					default:
						break;
					}
				}
		};
		
		
	
		builder.setItems(longClickItems, itemListener);
		builder.create().show();
}
	
	@Override
	protected void onDestroy() {
		// The database helper opened in onCreate is closed here.
		dbHelper.Close();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Session reporting to the analytics agent is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 联系人图片及信息显示，并加载微博列表
	 */
	private void loadingLinkmanImg() {
		try {
			// The avatar is downloaded into the photo view only when a large-avatar URL is
			// present. Any exception from the download is printed and the header is still filled.
			String avatarLarge = user.getAvatar_large();
			if(avatarLarge != null && !"".equals(avatarLarge)){
				imageDownloader.download(avatarLarge, weiboPhotoImg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The top bar reads "<contact name>的故事", built from the stored relation rather than from
		// the user record.
		topBarTex.setText(relation.getContact_name()+"的故事");
		contactsNameTex.setText(relation.getContact_name());
		weiboNameTex.setText(user.getScreen_name());
		System.out.println("============="+user.getRemark());
		if(user.getRemark() != null && !"".equals(user.getRemark())){
			weiboRemarkTex.setText( "("+user.getRemark()+")");
		}
		locationTex.setText(user.getLocation());
		
		// When the gender is neither "f" nor "m", both icons stay as laid out.
		if(user.getGender() != null && user.getGender().equals("f")){
			genderFimg.setVisibility(View.VISIBLE);
			genderMimg.setVisibility(View.GONE);
		}else if(user.getGender() != null && user.getGender().equals("m")){
			genderMimg.setVisibility(View.VISIBLE);
			genderFimg.setVisibility(View.GONE);
		}
		// The first page is loaded only after the header is filled, so the user record is already
		// in place when the task reads it.
		new GetOneselfWeiboTask().execute("");

	}
	
	/**
	 * Loads page weiboPage (1 on first open) behind the progress dialog. The dialog stays up until
	 * message 12 arrives.
	 */
	private class GetOneselfWeiboTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work starts, so the spinner is up
			// before any request leaves.
			showDialog(DIALOG_KEY);
		}

		@Override
		public String doInBackground(String... params) {

			if(online.online()){
				StatusesAPI api = new StatusesAPI(accessToken);
				// doInBackground only starts the request; the listener receives the reply
				// afterwards.
				api.userTimeline(user.getId(), Long.parseLong("0"), Long.parseLong("0"), weiboCount, weiboPage, false, WeiboAPI.FEATURE.ALL, false, new RequestListener() {
					@Override
					public void onComplete(String json) {
						Statuses statuses = null;
						if (json != null) {
							statuses = JsonTools.fromJson(json, Statuses.class);
						}
						if (statuses != null) {
							// Appends straight into statuList. The adapter is not attached yet,
							// and message 12 attaches it and draws the list.
							statuList.addAll(statuses.getStatuses());
						}
						// Message 12 is sent on success, on an I/O or API error and when offline,
						// so each of these outcomes attaches the adapter and closes the spinner.
						handler.sendEmptyMessage(12);
					}
					@Override
					public void onIOException(IOException e) {
						handler.sendEmptyMessage(12);
					}
					@Override
					public void onError(WeiboException e) {
						handler.sendEmptyMessage(12);
					}
				});
			}else{
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(12);
			}
			// The result is not used.
			return "";

			
		}

		/**
		 * Nothing to do here: message 12 handles everything that follows the request.
		 */
		@Override
		public void onPostExecute(String result) {
		}
	}

}
