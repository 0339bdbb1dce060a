/*
 * Shows one linked contact's details and lets the user act on them. onCreate reads a LinkMan from
 * the intent extras, reloads its Relation and User rows through DataHelper, and derives contactId,
 * callNum and phoneNumItem. It then fills the header directly and posts handler codes 7, 11 and 12
 * to fill the edit boxes, reveal non-empty rows and pick the gender icon. The click handlers place
 * calls or SMS (with a chooser when there are several numbers), switch between view and edit mode,
 * save edited profile fields back to the database, open the weibo list or remove the association.
 * These handlers read the same fields, which are filled only when linkMan is non-null.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.CustomDialog;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.lanvania.contact.view.showImage.ShowImgAct;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * 联系人详情页面类
 */
public class FriendsHPActivity extends Activity {
	/**
	 * Id that onCreateDialog maps to an indeterminate, cancelable progress dialog.
	 */
	private static final int DIALOG_KEY = 1;
	private static final String TAG = "FriendsHPActivity";
	private Context context = this;// 上下文

	/**
	 * Arrives under the extra key "linkMan". Only its nested relation's contact id and site uid
	 * are used to look up the live rows, and the object itself is forwarded unchanged to the weibo
	 * list page.
	 */
	private LinkMan linkMan;
	/**
	 * Reloaded from the database by contact id, not taken from linkMan. It supplies the displayed
	 * name, the phone string and contactId.
	 */
	private Relation relation;// 所关联的用户信息
	/**
	 * Looked up by the relation's site uid. Its id becomes siteUid, and its profile fields both
	 * fill the edit boxes and receive the edited text on save.
	 */
	private User user;// 联系人对应联系人微博
	private Status status;
	private List<Status> statuList;
	private SyncImageLoader syncImageLoader;
	private ImageDownloader imageDownloader;// 下载图片

	/**
	 * Raw phone string from the relation, possibly several numbers joined by commas. It goes
	 * straight into the tel: or smsto: URI only when the split gives a single item.
	 */
	private String callNum;// 被呼拨打的电话号码
	private ImageButton hp_call_btn;// 呼叫按钮
	private ImageButton hp_send_msg_btn;//发短信按钮
	/**
	 * callNum split on commas. A value such as "a,b" gives two items and routes call and SMS
	 * through a chooser. An empty string still gives one item, so the direct path is taken.
	 */
	private String[] phoneNumItem;// 电话号码项
	private String siteUid;

	/**
	 * Key passed to delRelation and getRelByContactId for this contact.
	 */
	private String contactId;
	private int weiboCount;
	private int weiboPage;
	private CheckNetwork online = null;
	// 控件初始化
	private EditText location_info_edit;
	private EditText school_info_edit;
	private EditText company_info_edit;
	private EditText phone_info_edit;
	private EditText describe_info_edit;
	private EditText tag_info_edit;
	private EditText email_info_edit;
	private EditText name_info_edit;

	private LinearLayout location_info_edit_rel;
	private LinearLayout school_info_edit_rel;
	private LinearLayout company_info_edit_rel;
	private LinearLayout phone_info_edit_rel;
	private LinearLayout describe_info_edit_rel;
	private LinearLayout tag_info_edit_rel;
	private LinearLayout email_info_edit_rel;
	private LinearLayout name_info_edit_rel;
	
	private LinearLayout hp_social_liner;//标签管理布局
	
	private TextView friendsPhoneName;
	private TextView friendsWeiboName;
	private TextView friendsWeiboRemark;
	private TextView topbarNametex;
	private ImageView friendsHandImg;
	private ImageView fh_gender_m_img;
	private ImageView fh_gender_w_img;
	private ImageButton fh_weibo_Img;
	private DataHelper dbHelper; 

	// 按钮
	private Button cancelReleBtn;
	private Button settingSaveBtn;
	private Button settingEditBtn;
	private Button backBtn;
	private Button callBtn;//呼叫按钮
	private Button sendMSGBtn;//发送消息按钮
	private LinearLayout hp_weibo_rel;

	/**
	 * Runs UI and database work by message code. Senders elsewhere in the class must use these
	 * exact numbers, and unmatched codes do nothing. The no-argument Handler binds to the looper
	 * of the thread that builds the activity, which is the main thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				friendsPhoneName.setText(relation.getContact_name());
				break;

			// Fetches the large avatar synchronously through SyncImageLoader, using the weibo
			// image directory and the screen name. On IOException the trace is printed and the
			// image view keeps whatever it showed before.
			case 2:
				try {
					Drawable drawable = SyncImageLoader.loadImageFromUrl(
							Setting.WEIBO_IMAGE_DIR_PATH,
							user.getScreen_name(),0,
							user.getAvatar_large());
					friendsHandImg.setImageDrawable(drawable);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			case 3:
				CustomDialog.showWeiboDialog(context);
				break;

			case 4:
				friendsWeiboName.setText(user.getScreen_name());
				break;

			case 5:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置",
						context);
				break;

			// Removes the relation first. Only when exactly one row is deleted are the user's
			// weibo statuses and user row also removed, so a delete of zero rows leaves all weibo
			// data in place. Unlike the cancel button, the page stays open.
			case 6:
				int deletedRows = dbHelper.delRelation(contactId);
				if (deletedRows == 1) {
					dbHelper.delWeiboStatus(user.getSid()+"");
					dbHelper.delWeiboUser(user.getId()+"");
					MessageUtils.showCustomMsg(context, "删除故事源成功！");
				} else {
					MessageUtils.showCustomMsg(context, "删除故事源失败! ");
				}
				break;
			case 7:
				setInfoToEditText();
				break;

			// Re-reads the relation and sets status 1, which the toasts call "常用" (frequent),
			// stamping the update time. A non-zero update count counts as success. If no row
			// exists, nothing is shown.
			case 8:
				Relation rel = dbHelper.getRelByContactId(contactId);
				if (rel != null) {
					if (rel.getStatus() != 1) {
						rel.setStatus(1);
						rel.setUpdate_time(new Date());
						int res = dbHelper.updateRelation(rel);
						if (res != 0) {
							Toast.makeText(context, "成功设为常用！", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(context, "设为常用失败！", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(context, "此用户已为常用！", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			case 9:
				MessageUtils.showCustomMsg(context, "编辑修改成功!");
				break;
			case 10:
				MessageUtils.showCustomMsg(context, "抱歉修改失败喽~");
				break;
			case 11:
				judgeRelVisibleOrGone();
				break;
			// A gender of "f" shows the female icon and hides the male one, and "m" does the
			// reverse. A null or other value leaves both icons as the layout defines them.
			case 12:
				if (user.getGender() != null&&user.getGender().equals("f")) {
					fh_gender_w_img.setVisibility(View.VISIBLE);
					fh_gender_m_img.setVisibility(View.GONE);
				} else if(user.getGender() != null&&user.getGender().equals("m")){
					fh_gender_m_img.setVisibility(View.VISIBLE);
					fh_gender_w_img.setVisibility(View.GONE);
				}
				break;
			// Codes 13 and 14 set the top bar title for view mode and edit mode, using the
			// relation's contact name.
			case 13:
				topbarNametex.setText(relation.getContact_name()+"的背景");
				break;
			case 14:
				topbarNametex.setText("编辑"+relation.getContact_name()+"的背景");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_home_page);
		imageDownloader = ImageDownloader.getInstance(context);
		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		initUi();
		// Assumes the intent carries extras. When linkMan is null, relation, user, callNum and
		// phoneNumItem all stay null.
		linkMan=(LinkMan)getIntent().getExtras().getSerializable("linkMan");
		if(linkMan!=null){
			relation=dbHelper.getRelByContactId(linkMan.getRelation().getContact_id());
			user=dbHelper.getUserByUid(String.valueOf(linkMan.getRelation().getSite_uid()));
			siteUid = String.valueOf(user.getId());
			contactId = relation.getContact_id();
			// 获得呼叫电话号码
			callNum = relation.getContact_phone_num();
			phoneNumItem = callNum.split(",");
			// onCreate already runs on the UI thread, so runOnUiThread executes loadingLinkmanImg
			// immediately rather than deferring it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingLinkmanImg();
					
				}
			});
		}
	 
		// These messages are handled only after onCreate returns, in order: fill the edit boxes,
		// show rows that have content, then choose the gender icon. The views exist by then
		// because initUi ran first.
		handler.sendEmptyMessage(7);
		handler.sendEmptyMessage(11);
		handler.sendEmptyMessage(12);

	}
	/**
	 * Needs relation and user to be non-null. The remark is wrapped in parentheses and shown only
	 * when non-empty. The avatar is handed to ImageDownloader, which fills friendsHandImg itself,
	 * and any exception is only printed.
	 */
	private void loadingLinkmanImg(){
		// 设置好友昵称
		friendsPhoneName.setText(relation.getContact_name());
		// 设置微博昵称
		friendsWeiboName.setText(user.getScreen_name());
		// 设置微博备注
		if(user.getRemark()!=null&&!"".equals(user.getRemark())){
			friendsWeiboRemark.setText("("+user.getRemark()+")");
		}
		// 设置顶部名称
		topbarNametex.setText(relation.getContact_name()+"的背景");
		// 获得头像图片地址
		try{
			String avatarLarge = user.getAvatar_large();
			if (avatarLarge != null && !"".equals(avatarLarge)) {
				// 下载图片
				imageDownloader.download(avatarLarge, friendsHandImg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// 给各编辑框设置内容。
	private void setInfoToEditText() {
		// User fields are copied as-is, so null values are passed through unchanged to setText.
		if (user != null) {
			location_info_edit.setText(user.getLocation());
			school_info_edit.setText(user.getSchool_name());
			company_info_edit.setText(user.getCompany());
			describe_info_edit.setText(user.getDescription());
			tag_info_edit.setText(user.getTag());
			email_info_edit.setText(user.getEmail());
		}
		if (relation != null) {
			// phoneNumItem is set together with relation in onCreate. With several numbers, "a,b"
			// is shown as "a" and "b" on separate lines.
			if(phoneNumItem.length>1){
				phone_info_edit.setText(relation.getContact_phone_num().replace(",", "\n"));
				System.out.println(relation.getContact_phone_num());
			} else {
				phone_info_edit.setText(relation.getContact_phone_num());
			}
		}
	}

	// 设置布局可见
	private void setRelVisible() {
		// Edit mode shows every info row, including empty ones, so they can be filled in, and
		// hides the tag management section.
		location_info_edit_rel.setVisibility(View.VISIBLE);
		school_info_edit_rel.setVisibility(View.VISIBLE);
		company_info_edit_rel.setVisibility(View.VISIBLE);
		tag_info_edit_rel.setVisibility(View.VISIBLE);
		describe_info_edit_rel.setVisibility(View.VISIBLE);
		phone_info_edit_rel.setVisibility(View.VISIBLE);
		email_info_edit_rel.setVisibility(View.VISIBLE);
		setLinearVisible(false);
	}
	
	//设置标签管理部分显示或隐藏
	private void setLinearVisible(boolean isVisible){
		// Toggles between VISIBLE and GONE, so a hidden section takes no layout space.
		if(isVisible){
			hp_social_liner.setVisibility(View.VISIBLE);
		}else{
			hp_social_liner.setVisibility(View.GONE);
		}
	}

	// 判断个人信息部分中某一项内容是否为空设置布局的显示和隐藏
	private void judgeRelVisibleOrGone() {
		// Only ever switches rows to VISIBLE and never hides any. Rows opened in edit mode
		// therefore stay visible after saving, even when left empty. The phone row is always shown
		// whenever a user was loaded.
		if (user != null) {
			if (user.getLocation() != null && !user.getLocation().equals("")) {
				location_info_edit_rel.setVisibility(View.VISIBLE);
			}
			if (user.getSchool_name() != null
					&& !user.getSchool_name().equals("")) {
				school_info_edit_rel.setVisibility(View.VISIBLE);
			}
			if (user.getCompany() != null && !user.getCompany().equals("")) {
				company_info_edit_rel.setVisibility(View.VISIBLE);
			}
			if (user.getDescription() != null
					&& !user.getDescription().equals("")) {
				describe_info_edit_rel.setVisibility(View.VISIBLE);
			}
			if (user.getTag() != null && !user.getTag().equals("")) {
				tag_info_edit_rel.setVisibility(View.VISIBLE);
			}
			if (user.getEmail() != null && !user.getEmail().equals("")) {
				email_info_edit_rel.setVisibility(View.VISIBLE);
			}
			phone_info_edit_rel.setVisibility(View.VISIBLE);
		}
	}

	// 初始化控件
	private void initUi() {
		// initUi must run before any handler message or loadingLinkmanImg, because both use the
		// views looked up here.
		friendsHandImg = (ImageView) findViewById(R.id.friends_photo_img);//头像图片
		friendsHandImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点击头像图片后进入显示大图页面
				String imgName ="";
				String avatarImgUrl ="";
				if(imgName != null && avatarImgUrl != null){
					// Passes the user id as the image name and the large avatar URL to ShowImgAct.
					imgName = String.valueOf(user.getId());//图片名字
					avatarImgUrl = user.getAvatar_large();//图片路径
					Intent intent = new Intent();
					intent.setClass(context, ShowImgAct.class);
					intent.putExtra("imgName", imgName);
					intent.putExtra("avatarImgUrl",avatarImgUrl);
					startActivity(intent);
				}
			}
		});
		fh_gender_w_img=(ImageView)findViewById(R.id.fh_gender_w_img);
		fh_gender_m_img=(ImageView)findViewById(R.id.fh_gender_m_img);
		friendsPhoneName = (TextView) findViewById(R.id.friends_phone_name_tx);
		friendsWeiboName = (TextView) findViewById(R.id.fridns_weibo_name_tx);
		friendsWeiboRemark = (TextView) findViewById(R.id.fridns_weibo_remark_tx);
		topbarNametex = (TextView)findViewById(R.id.friends_hp_top_bar_name_tex);
		
		//各源  如常居地或电话等输入编辑框
		location_info_edit = (EditText) findViewById(R.id.fh_location_info_edit);
		school_info_edit = (EditText) findViewById(R.id.fh_school_info_edit);
		company_info_edit = (EditText) findViewById(R.id.fh_company_info_edit);
		describe_info_edit = (EditText) findViewById(R.id.fh_describe_info_edit);
		tag_info_edit = (EditText) findViewById(R.id.fh_tag_info_edit);
		email_info_edit = (EditText) findViewById(R.id.fh_email_info_edit);
		phone_info_edit = (EditText) findViewById(R.id.fh_phone_info_edit);
		location_info_edit_rel = (LinearLayout) findViewById(R.id.fh_location_rel);
		school_info_edit_rel = (LinearLayout) findViewById(R.id.fh_school_rel);
		company_info_edit_rel = (LinearLayout) findViewById(R.id.fh_company_rel);
		tag_info_edit_rel = (LinearLayout) findViewById(R.id.fh_tag_rel);
		describe_info_edit_rel = (LinearLayout) findViewById(R.id.fh_describe_rel);
		phone_info_edit_rel = (LinearLayout) findViewById(R.id.fh_phone_rel);
		email_info_edit_rel = (LinearLayout) findViewById(R.id.fh_email_rel);
		hp_social_liner = (LinearLayout) findViewById(R.id.hp_social_liner);
		
		// 按钮
		callBtn = (Button) findViewById(R.id.call_btn);//呼叫按钮被点击事件
		callBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断选择了几个电话号码
				if(phoneNumItem.length>1){
					 showCallPhoneItemDialog(phoneNumItem);
				}else{
					 Intent intent = new Intent();
		             intent.setAction("android.intent.action.CALL");
		             intent.setData(Uri.parse("tel:"+callNum));
		             startActivity(intent);
				}
			 
			}
		});
		sendMSGBtn = (Button) findViewById(R.id.send_msg_btn);//发送消息按钮被点击事件
		sendMSGBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Same single-or-chooser rule as the call button, but it opens an SMS composer
	            // through an smsto: URI.
	            if(phoneNumItem.length>1){
					 showSendMessagePhoneItemDialog(phoneNumItem);
	            }else{
	            	 Intent intent = new Intent();
		             intent.setAction("android.intent.action.SENDTO");
		             intent.setData(Uri.parse("smsto:"+callNum));
		             startActivity(intent);
	            }
			}
		});
		backBtn = (Button) findViewById(R.id.friends_hp_back);//返回按钮
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		settingSaveBtn = (Button) findViewById(R.id.friends_hp_setting_save);//保存按钮被点击事件
		settingSaveBtn.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				// The edit-box text is written to the database first, while the boxes still hold
				// it. After that the buttons swap, editing is disabled, the tag section reappears
				// and code 13 restores the view-mode title.
				updateUserInfo();
				settingSaveBtn.setVisibility(View.GONE);
				settingEditBtn.setVisibility(View.VISIBLE);
				setEditable(false);
				setLinearVisible(true);
				handler.sendEmptyMessage(13);
			}
		});
		settingEditBtn = (Button) findViewById(R.id.friends_hp_setting_edit);//编辑按钮被点击事件
		settingEditBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Enters edit mode by showing Save, hiding Edit, enabling the boxes, revealing all
				// rows and switching the title through code 14.
				settingSaveBtn.setVisibility(View.VISIBLE);
				settingEditBtn.setVisibility(View.GONE);
				setEditable(true);
				setRelVisible();
				handler.sendEmptyMessage(14);
			}
		});
		hp_weibo_rel = (LinearLayout) findViewById(R.id.hp_weibo_rel);
		hp_weibo_rel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the original linkMan object unchanged to FriendsHPWeiboListActivity under
				// the same key.
				Intent intent = new Intent();
				Bundle myBundle = new Bundle();
				intent.setClass(context, FriendsHPWeiboListActivity.class);
				myBundle.putSerializable("linkMan", linkMan);
				intent.putExtras(myBundle);
				startActivity(intent);
			}
		});
		
		cancelReleBtn = (Button)findViewById(R.id.hp_cancel_rele_btn);
		cancelReleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same deletion rule as handler code 6: weibo data is removed only when exactly
				// one relation row was deleted. The page finishes whether the delete succeeded or
				// not.
				int deletedRows = dbHelper.delRelation(contactId);
				if (deletedRows == 1) {
					dbHelper.delWeiboStatus(user.getSid()+"");
					dbHelper.delWeiboUser(user.getId()+"");
					MessageUtils.showCustomMsg(context, "成功取消关联！");
				} else {
					MessageUtils.showCustomMsg(context, "取消关联失败！");
				}
				finish();
			}
		});

	}

	// 设置是否可编辑
	private void setEditable(boolean isEdit) {
		// Only the six profile boxes are toggled, and the phone box is never enabled by this
		// method. Entering edit mode focuses the email box, and leaving it clears focus from all
		// six.
		location_info_edit.setEnabled(isEdit);
		school_info_edit.setEnabled(isEdit);
		company_info_edit.setEnabled(isEdit);
		describe_info_edit.setEnabled(isEdit);
		tag_info_edit.setEnabled(isEdit);
		email_info_edit.setEnabled(isEdit);
		
		if(isEdit){
			email_info_edit.requestFocus();
		}else {
			location_info_edit.clearFocus();
			school_info_edit.clearFocus();
			company_info_edit.clearFocus();
			describe_info_edit.clearFocus();
			tag_info_edit.clearFocus();
			email_info_edit.clearFocus();
		}
	}

	// 更新入库
	private void updateUserInfo() {
		// Copies every box into the in-memory user before the database write, so the object keeps
		// the edited values even if the update fails.
		String location = location_info_edit.getText().toString();
		String school = school_info_edit.getText().toString();
		String company = company_info_edit.getText().toString();
		String description = describe_info_edit.getText().toString();
		String tag = tag_info_edit.getText().toString();
		String email = email_info_edit.getText().toString();

		user.setLocation(location);
		user.setSchool_name(school);
		user.setCompany(company);
		user.setDescription(description);
		user.setTag(tag);
		user.setEmail(email);
		
		// 入库成功显示更新成功，不成功显示更新失败
		int updatedRows = dbHelper.updateWeiboUser(user);
		// Exactly one updated row counts as success and posts code 9. Any other count posts code
		// 10.
		if (updatedRows == 1) {
			handler.sendEmptyMessage(9);
		} else {
			handler.sendEmptyMessage(10);
		}
	}
	
    //多电话号码dialog
    private void  showCallPhoneItemDialog(final String[] phoneNums){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("选择号码");

        // which is the tapped item's index, so it selects the matching entry of phoneNums for the
        // tel: URI.
        builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
			           Intent intent = new Intent();
	                   intent.setAction("android.intent.action.CALL");
	                   intent.setData(Uri.parse("tel:"+phoneNums[which]));
	                   startActivity(intent);
         }
        });

        builder.create().show();
   }
    
    //多电话号码dialog
    private void  showSendMessagePhoneItemDialog(final String[] phoneNums){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle("选择号码");

        // Same chooser as for calls, but the chosen number builds an smsto: URI for the SMS
        // composer.
        builder.setItems(phoneNums, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
			           Intent intent = new Intent();
		               intent.setAction("android.intent.action.SENDTO");
		               intent.setData(Uri.parse("smsto:"+phoneNums[which]));
		               startActivity(intent);
         }
        });

        builder.create().show();
   }
    

	// 显示设置Dialog
	public void showSettingDialog() {
		// The positive button posts code 6, which removes the association while keeping the page
		// open. The neutral button posts code 8 to mark the contact frequent. The negative button
		// just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("功能选择");
		builder.setMessage("请选择！");
		builder.setPositiveButton("取消关联", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				handler.sendEmptyMessage(6);
			}
		});
		builder.setNeutralButton("设为常用", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				handler.sendEmptyMessage(8);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}
	
	/**
	 * Returns null for any id other than DIALOG_KEY.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_KEY:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("正在加载,请稍候...");
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	 
	@Override
	protected void onDestroy() {
		// Closes the database helper before the framework teardown in super.onDestroy.
		dbHelper.Close();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	   super.onResume();
	   // Analytics session tracking: this call is paired with MobclickAgent.onPause in onPause.
	   MobclickAgent.onResume(this);
	}

      
	@Override
	public void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
	}
}
