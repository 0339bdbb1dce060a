/*
 * Shows the user's linked contacts as a pinyin-grouped list with a letter sidebar, a search box
 * and pull-to-refresh, all backed by the local DataHelper database. Each resume runs MyRunnable on
 * a pool thread, which posts numbered messages to the main-thread handler. The handler then
 * switches between the list and the empty view, and when the cached list is out of step with the
 * relation table it reloads allLinkManList and builds a fresh LinkManListAdapter. The adapter, the
 * search watcher, the sort dialog and the refresh all share that one list, so each clears or
 * reorders it in place and then tells the adapter. Long-press actions report back through handler
 * messages, and the contact and phone number picked in a dialog are kept in fields for the handler
 * cases that act on them.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.MyLetterListView;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.Utils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LinkManActivity extends Activity {
	
	private Context context;
	private static final String TAG="LinkManActivity";
	
	/******************联系人页面ListView及相关控件********************************************/	
	private  ListView allLinkManListView;
	/**
	 * Rebuilt in handler case 123 and in GetAllLinkManTask; each new adapter also rebuilds the
	 * letter index below from the current list.
	 */
	private  LinkManListAdapter adapter;
	private  LinkOverlayThread  linkOverlayThread;
	/**
	 * Maps a first letter to the index in allLinkManList of the first contact in that letter
	 * group; the adapter constructor fills it and the letter sidebar reads it.
	 */
	private  HashMap<String, Integer> alphaLinkManIndexer;
	/**
	 * Has the same length as the list, but only the index where a letter group starts holds its
	 * letter; every other slot stays null.
	 */
	private  String[] linkmansections;//存放联系人存在的字母
	private  TextView linkOverlay;//对话框首字母textview
	/**
	 * The adapter holds this same object, so search, sorting and refresh clear or reorder it in
	 * place rather than replace it, and the adapter keeps seeing the changes.
	 */
	private  List<LinkMan> allLinkManList;//全部 联系人数
	private  List<Relation> relations;
	/**
	 * Working field for the loop in refreshNewInfo; it holds the relation of the row being built.
	 */
	private  Relation relation;
	private  MyLetterListView letterListView;
	private  ImageView linkmandelImg;	
	private  RelativeLayout linkcenterRel;
	private  ImageView relImg;
	private  EditText linkman_info_edit;
	private  ImageView recommendNewImg;
	private  Button addBtn;
	private  List<Relation>   searchRelations;
	private  List<LinkMan>   searchLinkManList;
	private  int indexId = 0;
	private LinearLayout parentLinear;
	/**
	 * Set by showItemDialog just before it posts message 5, 7 or 8, and read by those handler
	 * cases, so it describes the last contact picked in that dialog.
	 */
	private String  callNum = "";		
	private  String contactId = "";
	private  DataHelper dbHelper=null;	
	/**
	 * Badge flag, refreshed from preferences in handler case 126.
	 */
	boolean isNewV=false;
	private  InputMethodManager imm = null;
	private  CheckNetwork online=null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkman);
		context = LinkManActivity.this;
		dbHelper = new DataHelper(context);
		online=new CheckNetwork(context);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
		initUi();
		// initUi only registers listeners, and they read these fields only when events arrive
		// after onCreate returns, so the fields may be created after it.
		allLinkManList = new ArrayList<LinkMan>();
		alphaLinkManIndexer = new HashMap<String, Integer>();
		linkOverlayThread = new LinkOverlayThread();
		// The overlay window has to exist before the letter sidebar listener can show it.
		initOverlay();
		relations = new ArrayList<Relation>();
		searchRelations = new ArrayList<Relation>();

		
	}
	
	@Override
	protected void onResume() {
		// This runs on a pool thread. It reaches the UI only through handler messages 126, 17 or 18, and
		// the reload it hands to the UI thread.
		ThreadPoolUtils.execute(new MyRunnable());
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	/**
	 * UI 初始化
	 */
	private void initUi(){		

		allLinkManListView = (ListView) findViewById(R.id.all_linkman_listview);
		((XListView) allLinkManListView).setXListViewListener(xListViewListener);
		allLinkManListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.linkman_list_hand, null), null, false);
		allLinkManListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.recommend_list_hand, null));
		allLinkManListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the soft keyboard. Returning false in both branches
				// leaves the event to the list, so scrolling and clicks still work.
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return false;
				}	
				return false;
			}
		});
		
		allLinkManListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(position!=2){
					// XListView's own header and the two header views added in initUi come first,
					// so adapter position 2 is the recommend header and list index equals position
					// minus 3.
					LinkMan linkMan = allLinkManList.get(position-3);	
					Bundle myBundle = new Bundle();
					Intent intent =  new Intent();
					// Opens the contact's timeline screen with the LinkMan passed as a
					// serializable extra under "linkMan".
					intent.setClass(context, FriendsHPWeiboListActivity.class);			
					myBundle.putSerializable("linkMan", linkMan);
					intent.putExtras(myBundle);				
					startActivity(intent);
			    }else{					
			    	startActivity(new Intent(context,RecommendFriendsActivity.class));
			    	recommendNewImg.setVisibility(View.GONE);
			    	// Clearing this preference keeps the new badge hidden on later resumes,
			    	// because handler case 126 reads the same key.
			    	SharedPreUtils.setBooleanSharePre(context, "isNewVisible", "isV", false);
				}
			}
		});
		
		allLinkManListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A long press on a contact is handled here, so no click follows it.
				if(position!=2){
				    showItemDialog(position - 3);
				    return true;
				}
				return false;
			}
		});
		
		letterListView = (MyLetterListView) findViewById(R.id.my_linkman_LetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		linkcenterRel = (RelativeLayout) findViewById(R.id.link_center_rel);
		recommendNewImg = (ImageView) findViewById(R.id.recommend_new_img);

		
		linkmandelImg = (ImageView) findViewById(R.id.linkman_edit_del);
		linkmandelImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher with an empty string, which hides this
				// button and reloads every contact.
				handler.sendEmptyMessage(19);				
			}
		});

		relImg = (ImageView) findViewById(R.id.link_rel_img);
		relImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		linkman_info_edit = (EditText) findViewById(R.id.linkman_info_edit);
        linkman_info_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change replaces the list contents with the database's name matches. An
				// empty text loads the same set that findNewLinkInfo loads.
				final String	searchText = String.valueOf(s);	
				if(!searchText.equals("")){
					linkmandelImg.setVisibility(View.VISIBLE);
				}else{
					linkmandelImg.setVisibility(View.GONE);
				}
				// The watcher already runs on the UI thread, so this Runnable runs at once, before
				// the callback returns.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// searchInfo only appends, so the old contents must be removed first.
						if (!allLinkManList.isEmpty())
							allLinkManList.clear();
						searchInfo(searchText);
						adapter.notifyDataSetChanged();
					}
				});				    
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					
					
				}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
					
		addBtn = (Button) findViewById(R.id.linkman_top_bar_add_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 startActivity(new Intent(context,AddPersonWeiboUserVPActivity.class));
				}
			});	
	}
	
	
	
	
	
	/**
	 * Created on the main thread as a field initializer, so messages sent from pool threads such
	 * as MyRunnable and MergeRunnable are handled on the UI thread. The what code selects the
	 * command; cases 5 and 6 carry the LinkMan in obj, 9 carries a list index and 11 carries a
	 * count.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case 2:
				// Reloads every contact through GetAllLinkManTask, which also shows the loading
				// dialog.
				new GetAllLinkManTask().execute("");
				break;
			case 5:
				// contactId was set by showItemDialog right before this message. The contact's
				// cached status and user rows are removed, and the item dropped from the list,
				// only when exactly one relation row is deleted. Zero or several rows shows the
				// failure toast and changes nothing else.
				int deletedRows = dbHelper.delRelation(contactId);
				if (deletedRows == 1) {
					LinkMan linkman = (LinkMan) msg.obj;
					dbHelper.delWeiboStatus(String.valueOf(linkman.getStatus().getId()));
					dbHelper.delWeiboUser(String.valueOf(linkman.getRelation().getSite_uid()));
					allLinkManList.remove(linkman);
					adapter.notifyDataSetChanged();
					MessageUtils.showCustomMsg(context, "删除故事源成功！");
				}
				else
					MessageUtils.showCustomMsg(context, "删除故事源失败! ");
				break;
			case 6:
				try{
					LinkMan linkman = (LinkMan)msg.obj;
					User user = linkman.getUser();
					// Merges on the UI thread, while the long-press menu does the same work in
					// MergeRunnable on a pool thread.
					ContactsPersonUtils.updateContact(context, linkman.getRelation().getContact_name(), user);
					MessageUtils.showCustomMsg(context, "合并成功！");
				}catch(Exception e){
					MessageUtils.showCustomMsg(context, "合并失败！");
					e.printStackTrace();
				}
				break;
			case 7:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				// Here callNum holds a single number; several comma-separated numbers go through
				// the picker dialog instead.
				intent.setData(Uri.parse("tel:"+callNum));
				startActivity(intent);
				break;
			case 8:
				Intent smsIntent = new Intent();
				smsIntent.setAction(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("smsto:"+callNum));
				startActivity(smsIntent);
				break;
			case 9:
				showItemDialog(Integer.parseInt(msg.obj.toString()));
				break;
			case 11:
				MessageUtils.showCustomMsg(context, "此次共为您合并完善了 "+msg.obj.toString()+" 位联系人信息,赶快去通讯录查看吧~");
				break;
			case 12:
				// Besides redrawing the rows, this ends the pull-to-refresh animation.
				adapter.notifyDataSetChanged();
				onLoad();
				break;
			case 13:
				adapter.notifyDataSetChanged();
				break;
			case 14:
				removeDialog(DIALOG_KEY);
				break;
			case 15:
				MessageUtils.showCustomMsg(context, "合并成功！");
				break;
			case 16:
				MessageUtils.showCustomMsg(context, "合并失败！");
				break;
			case 17:
				// Case 17 covers an empty relation table: it hides the list and the sidebar and
				// shows the centre view. Case 18 reverses this.
				allLinkManListView.setVisibility(View.GONE);
				letterListView.setVisibility(View.GONE);
				linkcenterRel.setVisibility(View.VISIBLE);
				break;
			case 18:
				linkcenterRel.setVisibility(View.GONE);
				allLinkManListView.setVisibility(View.VISIBLE);
				letterListView.setVisibility(View.VISIBLE);
				break;
			case 19:
				linkman_info_edit.setText("");
				break;
			case 123:
				// The new adapter rebuilds the letter index from the current list. The hint shows
				// the count; for example, 12 contacts give " 共 12 位联系人".
				adapter = new LinkManListAdapter(context, allLinkManList, allLinkManListView);
				linkman_info_edit.setHint(" 共 "+allLinkManList.size()+ " 位联系人");
				allLinkManListView.setAdapter(adapter);
				break;
			case 124:
				// Sorts the shared list in place and then attaches the same adapter again, so the
				// list view is redrawn in the new order.
				listSortByName();
				allLinkManListView.setAdapter(adapter);
				break;
			case 125:
				listSortByTime();
				allLinkManListView.setAdapter(adapter);
				break;
			case 126:
				// The recommend badge is visible only while the preference flag is true.
				isNewV=SharedPreUtils.getBooleanSharePre(context, "isNewVisible", "isV");
				if(isNewV){
					recommendNewImg.setVisibility(View.VISIBLE);
				}else{
					recommendNewImg.setVisibility(View.GONE);
				}
				break;
				
			default:
				break;
			}
		};

	};	

	
	XListView.IXListViewListener xListViewListener=new XListView.IXListViewListener() {
		
		@Override
		public void onRefresh() {
			// The work is posted to the main-thread handler with a 2000 ms delay, so it runs on
			// the UI thread and the refresh header stays up at least that long. When offline,
			// message 1 is queued, linkUsers stays null, the list is not rebuilt and
			// refeshUserAndStatus does nothing.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					List<User> linkUsers = null;
					if(online.online()){
						linkUsers =	refreshNewInfo();
						listSortByName();
					}else{
						handler.sendEmptyMessage(1);
					}
					adapter.notifyDataSetChanged();
					onLoad();
					// Writes the refreshed users and statuses back to the database after the list
					// has been redrawn.
					refeshUserAndStatus(linkUsers);
				}
			}, 2000);
			
		}
		
		@Override
		public void onLoadMore() {
			
		}
	};
	
	
	/**
	 *刷新全部联系人信息
	 */
	public List<User> refreshNewInfo() {
		// Rebuilds allLinkManList from the relations returned by getRelList("1", "") and from
		// fresh data fetched from Sina. For each relation it loads the cached user, deletes that
		// user's cached status by sid, then fetches the user and takes its status, falling back to
		// getFirstStatus when that is null. Every user goes into the returned list, but only rows
		// that have both a user and a status become LinkMan entries. The caller passes the
		// returned list to refeshUserAndStatus.
		List<User> linkUsers = new ArrayList<User>();
		User parsedUser = null;
		allLinkManList.clear();
		relations = dbHelper.getRelList("1", "");
		for (int i = 0; i < relations.size(); i++) {
			relation = relations.get(i);
			User user = dbHelper.getUserByUid(String.valueOf(relation
					.getSite_uid()));
			// flag is false here, so the block below runs whenever online() is true.
			boolean flag = false;
			Status status = null;
			if (online.online()) {
				// The old status row is removed before the new one is fetched; refeshUserAndStatus
				// later saves the replacement and points the user's sid at it.
				dbHelper.delWeiboStatus(String.valueOf(user.getSid()));
				if (!flag) {
					parsedUser = Sina
							.parseUsers(String.valueOf(relation.getSite_uid()),
									context);
					status = parsedUser.getStatus();
					if (status == null) {
						status = Sina.getFirstStatus(String.valueOf(user.getId()), context);
					}
					user.setStatus(status);					
				}
			}	
			linkUsers.add(user);
			if (relations != null && user != null && status!=null) {
				LinkMan linkMan = new LinkMan(user, status, relation);
				allLinkManList.add(linkMan);				
				}
		}
		return linkUsers;
	}
	
	
	/**
	 * Appends without clearing. The text watcher, findNewLinkInfo and GetAllLinkManTask each clear
	 * allLinkManList first, so the results replace the old contents.
	 */
	public void searchInfo(String nameInfo) {
		searchLinkManList = dbHelper.searchAllLinkManByName(nameInfo);//按名字模糊查询联系人信息		
		allLinkManList.addAll(searchLinkManList);
	}
	
	
	/**
	 * 按名称排序
	 */
	public void listSortByName() {
		// Ascending by the pinyin of the contact name, using String.compareTo on the pinyin
		// strings.
		Collections.sort(allLinkManList, new Comparator<LinkMan>() {

			@Override
			public int compare(LinkMan first, LinkMan second) {
				String firstPinyin = Pinyin4jUtil.getPinYin(first
						.getRelation().getContact_name());
				String secondPinyin = Pinyin4jUtil.getPinYin(second
						.getRelation().getContact_name());
				return firstPinyin.compareTo(secondPinyin);
			}
		});
	}
	
	
	/**
	 * 通过故事的创建时间 排序
	 */
	public void listSortByTime() {
		// Compares second against first, which reverses the natural order. If first was created
		// before second, the result is positive and first is placed after second, so the newest
		// status comes first.
		Collections.sort(allLinkManList, new Comparator<LinkMan>() {

			@Override
			public int compare(LinkMan first, LinkMan second) {				
				Date secondDate = new Date(second.getStatus().getCreated_at());
				Date firstDate = new Date(first.getStatus().getCreated_at());  
				return secondDate.compareTo(firstDate);
			}
		});
	}
	
	
	/**
	 * 全局查找
	 */
	public void findNewLinkInfo() {
        // 每有新的联系人时，重置本地通讯录联系人信息
		if (!allLinkManList.isEmpty())
			allLinkManList.clear();
		// MyRunnable calls this through runOnUiThread. Message 123 then builds the adapter from
		// the refilled list on a later pass of the main loop.
		searchInfo("");
		handler.sendEmptyMessage(123);
	}
	
	/**
	 * For each refreshed user, sets sid to the new status id, inserts the status and updates the
	 * user row, then logs both results. A null or empty list does nothing.
	 */
	public void refeshUserAndStatus(List<User> linkUsers){
		if(linkUsers != null && !linkUsers.isEmpty()){
			for(User user:linkUsers){
				Status status = user.getStatus();
				user.setSid(status.getId());
				long statusSaveRes = dbHelper.saveWeiboStatus(status);
				long userUpdateRes = dbHelper.updateWeiboUser(user);
				Log.i(TAG, "修改status结果 ===》"+statusSaveRes+"修改user结果 ===》"+userUpdateRes);
				}
			}
	}	
	
	/**
	 * Hides the XListView refresh header; it is called once each refresh finishes.
	 */
	private void onLoad() {
		((XListView) allLinkManListView).stopRefresh();
	}
	
	private final static int DIALOG_KEY=1;
	private final static int MERGEDIALOG_KEY=2;
	 
   @Override
   protected Dialog onCreateDialog(int id) {
	    // Serves the ids passed to showDialog and removeDialog; any other id returns null.
	    ProgressDialog dialog;
	    switch(id) {
	     case DIALOG_KEY:
	      dialog = new ProgressDialog(this);
	      dialog.setMessage("正在加载,请稍候...");
	      dialog.setIndeterminate(true);
	      // Cancelable, so Back can dismiss the indeterminate spinner.
	      dialog.setCancelable(true);
	      break;
	     case MERGEDIALOG_KEY:
	    	dialog = new ProgressDialog(this);
	    	dialog.setMessage("正在为您合并完善通讯录,请稍候...");
	    	dialog.setIndeterminate(true);
	    	dialog.setCancelable(true);
	    	break;
	     default:
	      dialog = null;
	    }
	    return dialog;
	   }
	
	static final String[] mItems = { "根据字母拼音排序", "根据最近更新时间排序"};
	/**
	 * Static, so the last choice lives as long as the class does, across activity instances, and
	 * is preselected the next time the dialog opens.
	 */
	static  int mSingleChoiceID = 0;
	public void showSingleChoiceDialog()
	{
	    AlertDialog.Builder builder=new AlertDialog.Builder(context);
	    builder.setIcon(R.drawable.icon);
	    builder.setTitle("联系人排序方式");
	    builder.setSingleChoiceItems(mItems, mSingleChoiceID, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        // Stores the choice, then posts 124 for pinyin order or 125 for time order; the dialog
	        // closes right after.
	        mSingleChoiceID=whichButton;
	        if(whichButton==0){
	        	handler.sendEmptyMessage(124);
	        } else if(whichButton==1){
	        	handler.sendEmptyMessage(125);
	        }	        		        
	        dialog.dismiss();
	        }
	    });
	        
	    builder.create().show();
	}
	
	static final String[] itemLong = { "删除故事源", "信息合并通讯录","拨打电话", "发送短信息","取消"};
	
	/**
	 * position is an index into allLinkManList, which is the adapter position minus 3. The item
	 * itself is read only when a menu entry is clicked.
	 */
	private void showItemDialog(int position) {
		final int index = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("长按功能操作");	
		builder.setItems(itemLong, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
					final LinkMan linkMan = allLinkManList.get(index);
					// Stored in fields because handler cases 5, 7 and 8 read contactId and callNum
					// rather than the message.
					contactId = linkMan.getRelation().getContact_id();
		            callNum = linkMan.getRelation().getContact_phone_num();
					// For example, "123,456" splits into two entries and opens the number picker;
					// a value without a comma gives one entry, and messages 7 and 8 use the whole
					// callNum.
					final String[] phoneNumItem = callNum.split(",");
					// which is 0-based, so adding 1 maps it to the order of itemLong, 1 to 5; the
					// last entry only closes the menu.
					switch(which+1){					
					case 1:
						Message delLinkmsg = new Message();
						delLinkmsg.what = 5;
						delLinkmsg.obj = linkMan;
						handler.sendMessage(delLinkmsg);
						break;
					case 2:
						// Runs on a pool thread and reports success or failure through messages 15
						// and 16, which the handler shows on the UI thread.
						class MergeRunnable implements Runnable{
							@Override
							public void run() {
								try{
									User user = dbHelper.getUserByUid(String.valueOf(linkMan.getRelation().getSite_uid()));
									ContactsPersonUtils.updateContact(context, linkMan.getRelation().getContact_name(), user);
									handler.sendEmptyMessage(15);
								}catch(Exception e){
									handler.sendEmptyMessage(16);
									Log.e(TAG, String.valueOf(e.getMessage()));
									e.printStackTrace();
								}
							}		            	
		            }
						ThreadPoolUtils.execute(new MergeRunnable());
						break;
					case 3:
						if (phoneNumItem.length > 1) {
							showCallPhoneItemDialog(phoneNumItem);
						} else {
							handler.sendEmptyMessage(7);
						}

						break;
					case 4:
						if (phoneNumItem.length > 1) {
							showSendMessagePhoneItemDialog(phoneNumItem);
						} else {
							handler.sendEmptyMessage(8);
						}					
	
						break;
					case 5:					
						
						break;
				     }
			}
		});
		builder.create().show();
	}	
	

	
	
	/**
	 * Lists each number and dials the chosen one directly with ACTION_CALL.
	 */
	private void showCallPhoneItemDialog(final String[] phoneNums) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("选择号码");	
		builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+phoneNums[which]));
				startActivity(intent);
						 				
			}
		});
		builder.create().show();
	}
	
	/**
	 * Lists each number and opens a message to the chosen one with an smsto URI.
	 */
	private void showSendMessagePhoneItemDialog(final String[] phoneNums) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("选择号码");	
		builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent smsIntent = new Intent();
				smsIntent.setAction(Intent.ACTION_SENDTO);
				smsIntent.setData(Uri.parse("smsto:"+phoneNums[which]));
				startActivity(smsIntent);
						 				
			}
		});
		builder.create().show();
	}
	
	
	private void initOverlay() {
		// The letter bubble shown while the sidebar is being dragged; it stays hidden until a
		// letter is touched.
		linkOverlay = (TextView) LayoutInflater.from(context).inflate(R.layout.overlay, null);
		linkOverlay.setVisibility(View.GONE);
		WindowManager windowManager;
		try {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// Not focusable and not touch-modal, so key input stays with the activity and touches
			// outside the bubble reach the window beneath.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			lp.format = PixelFormat.RGBA_8888;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			windowManager.addView(linkOverlay, lp);
		} catch (Exception e) {					
			e.printStackTrace();
		}		
					
	}

	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String letter) {

			// Letters with no contact group are ignored.
			if (alphaLinkManIndexer.get(letter) != null) {
				int position = alphaLinkManIndexer.get(letter);
				// Adding 3 skips the same header rows that the click listeners subtract.
				allLinkManListView.setSelection(position + 3);
				linkOverlay.setText(linkmansections[position]);
				linkOverlay.setVisibility(View.VISIBLE);
				// Restarts the one-second hide timer, so the bubble stays visible while the finger
				// moves across letters.
				handler.removeCallbacks(linkOverlayThread);
				handler.postDelayed(linkOverlayThread, 1000);
			}
		}
	}

	/**
	 * A Runnable posted on the handler, not a separate thread; it hides the letter bubble.
	 */
	private class LinkOverlayThread implements Runnable {		

		@Override
		public void run() {
			linkOverlay.setVisibility(View.GONE);
		}	

	}
	private class MyRunnable implements Runnable{
		
		@Override
		public void run() {
			handler.sendEmptyMessage(126);
			int count = dbHelper.getRelCount();
			handler.sendEmptyMessage(count == 0 ? 17 : 18);
			// Reload when the cached list and the relation table disagree in size, or when either
			// is empty. The reload changes the list the adapter reads, so it runs on the UI thread.
			if(allLinkManList.size() != count || count == 0 || allLinkManList.size() == 0){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findNewLinkInfo();
					}
				});
			}			
		}		
		
	}
	
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "LinkManActivity------>dbclose");
		// Closes the database helper that all of the handler's database cases use.
		dbHelper.Close();
		if (linkOverlay.getParent() != null) {// initOverlay may have failed to add it
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(linkOverlay);
		}
		super.onDestroy();
	}
	
	/**
	 * Keeps the list object it is given, so changes to allLinkManList appear after
	 * notifyDataSetChanged. The constructor also rebuilds the activity's letter index and section
	 * array.
	 */
	public  class LinkManListAdapter extends BaseAdapter{
		
		private static final String TAG = "AllLinkManListAdapter";

		private Context context;
		private 	List<LinkMan> list = new ArrayList<LinkMan>();

		private ImageDownloader imageDownloader;
		
		protected LayoutInflater mInflater;
		
		public LinkManListAdapter(Context context, List<LinkMan> list, ListView linkList) {
			this.context = context;
			this.list = list;
			mInflater = LayoutInflater.from(context);
			imageDownloader=ImageDownloader.getInstance(context);
			int size = list.size();
			// 获取list存在首字母并在listview左边显示
			alphaLinkManIndexer.clear();
			linkmansections = new String[size];	
			for (int i = 0; i < size; i++) {
				   String pinyin = list.get(i).getRelation().getContact_sort_key();
				   String currentStr = Utils.getAlpha(pinyin);
				   // Row 0 is compared with " ", so it starts a group unless its own letter is
				   // also " ".
				   String previousStr = (i - 1) >= 0 ? Utils.getAlpha(list.get(i - 1).getRelation().getContact_sort_key()) : " ";
				   if (!previousStr.equalsIgnoreCase(currentStr)) {
					   String letter = Utils.getAlpha(pinyin);
					   	alphaLinkManIndexer.put(letter, i);
						linkmansections[i] = letter;
					}
					
				}
		}
			

		@Override
		public int getCount() {	
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the LinkMan; the click handlers read allLinkManList
			// directly.
			return	position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
			// row reuses them.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.all_linkman_item, null);
				holder.allThumbImg = (ImageView) convertView.findViewById(R.id.all_thumb_img);
				holder.allNameTv = (TextView) convertView.findViewById(R.id.all_name_tv);
				holder.allWeiboImg = (ImageView) convertView.findViewById(R.id.item_weibo_icon_img);
				holder.allSexImg = (ImageView) convertView.findViewById(R.id.item_sex_img);
				holder.allLocationTv = (TextView) convertView.findViewById(R.id.item_location_tex);
				holder.alldescribeTv = (TextView) convertView.findViewById(R.id.item_describe_tex);
				holder.alpha = (TextView) convertView.findViewById(R.id.link_alpha);				
				convertView.setTag(holder);
			}else{
	        	 holder = (ViewHolder) convertView.getTag();
			}
			LinkMan linkMan = list.get(position);			
				//设置名称
				holder.allNameTv.setText(linkMan.getRelation().getContact_name());
				
				if(linkMan.getUser() != null ){
					
					holder.allLocationTv.setText(linkMan.getUser().getLocation());
					holder.alldescribeTv.setText(linkMan.getUser().getDescription());
					if(linkMan.getUser().getGender()!=null && linkMan.getUser().getGender().equals("f")){
						holder.allSexImg.setImageResource(R.drawable.list_item_w);
					}else{
						holder.allSexImg.setImageResource(R.drawable.list_item_m);
					}					
					holder.allWeiboImg.setImageResource(R.drawable.linkman_list_tiem_weibo);
					// Reset to the default photo before the download starts, so a recycled row
					// does not show the previous contact's picture while the new one loads.
					holder.allThumbImg.setImageResource(R.drawable.user_photo);
					if(linkMan.getUser().getAvatar_large() != null && !"".equals(linkMan.getUser().getAvatar_large())){
					 	 imageDownloader.download(linkMan.getUser().getAvatar_large(),holder.allThumbImg);					
					}
				}		

			      //设置标题
				String currentStr = Utils.getAlpha(list.get(position).getRelation().getContact_sort_key());
				String previousStr = (position - 1) >= 0 ? Utils.getAlpha(list.get(position - 1).getRelation().getContact_sort_key()) : " ";
				if (!previousStr.equalsIgnoreCase(currentStr)) {
					holder.alpha.setVisibility(View.VISIBLE);					
					holder.alpha.setText(currentStr);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
                
			return convertView;
		}
	
		private class ViewHolder {
			public ImageView allThumbImg;
			public TextView allNameTv;
			public ImageView allWeiboImg;
			public ImageView allSexImg;
			public TextView allLocationTv;
			public TextView alldescribeTv;			
			public TextView alpha;
			public TextView alphaline;
		}		
	}
	
    /**
     * Started by message 2. onPreExecute shows the loading dialog and clears the list on the UI
     * thread, doInBackground refills the list from the database, and onPostExecute builds the
     * adapter, sets the count hint and removes the dialog.
     */
    private class GetAllLinkManTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {		
			
			showDialog(DIALOG_KEY);
			if (!allLinkManList.isEmpty())
				allLinkManList.clear();
		}

		@Override
		public String doInBackground(String... params) {
			searchInfo("");	
			return "";
		}

		@Override
		public void onPostExecute(String Re) {	
			adapter = new LinkManListAdapter(context, allLinkManList, allLinkManListView);
			linkman_info_edit.setHint(" 共 "+allLinkManList.size()+ " 位联系人");
			allLinkManListView.setAdapter(adapter);	
			removeDialog(DIALOG_KEY);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume for the analytics session.
		MobclickAgent.onPause(this);
	}
}
