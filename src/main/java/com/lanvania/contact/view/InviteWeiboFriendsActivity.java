/*
 * Builds an invitation post that mentions the follow picked on the list screen, keeps a live
 * remaining-character counter, and on send uploads the text with a stored image through the Weibo
 * status API. Every screen change goes through the handler by numeric code: 2 fills the text, 5
 * refreshes the counter, 6 puts the cursor at the end, 3 and 4 show and hide the progress dialog,
 * and 7 to 11 report the result of a send. The send check runs on a pool thread and only posts
 * codes, so dialogs, toasts and finish() happen on the main thread. The screen must be started
 * with an "inviteUserName" extra.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.User;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.lanvania.contact.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;

/**
 *	通过微博邀请好友---邀请页面
 *
 */
public class InviteWeiboFriendsActivity extends Activity {
	
	private final static String TAG = "InviteWeiboFriendsActivity";
	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog.
	 */
	private final static int DIALOG_KEY = 1230;
	/** context */
	private Context context = this;
	/** Dialog */
	private ProgressDialog proDialog = null;
	/** 检查网络配置工具类 */
	private CheckNetwork online = null;
	/** 后退按钮 */
	private Button backBtn;
	/** 分享按钮 */
	private Button saveWeiboBtn;
	/** 微博内容提示语编辑框 */
	private EditText inviteWeiboEdit;
	/** 微博授权对象 */
	private static Oauth2AccessToken accessToken;
	/** StatusesAPI */
	private StatusesAPI api;
	/** 微博长图文件名称 */
	private String weiboLongImgfile;
	/** 当前登陆的新浪ID */
	private String sinaUid = "";
	/** 剩余微博文字 */
	private TextView weiboStatusLengthTv;
	private StringBuffer inviteStr;
	private User inviteUser;
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case 2:
				inviteWeiboEdit.setText(inviteStr);
				break;
			case 3:
				InviteWeiboFriendsActivity.this.showDialog(DIALOG_KEY);
				break;
			case 4:
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				break;
			case 5:
				// Recounted from the current text on every message 5, so the label always matches
				// what is in the box.
				String weiboText = inviteWeiboEdit.getText().toString();
				int remainingCount = Utils.getEditWordCount(weiboText);
				// A count of zero or more is the number of characters still allowed and is shown
				// in white. Below zero means the text is over the limit, and the magnitude is
				// shown in red: -5 shows "超出 5".
				if (remainingCount >= 0) {
					weiboStatusLengthTv.setText(String.valueOf(remainingCount));
					weiboStatusLengthTv.setTextColor(Color.WHITE);
				} else {
					remainingCount = -remainingCount;
					weiboStatusLengthTv.setText("超出 " + String.valueOf(remainingCount));
					weiboStatusLengthTv.setTextColor(Color.RED);
				}
				break;
			case 6:
				// Moves the cursor after the last character so typing continues at the end of the
				// prefilled text.
				CharSequence text = inviteWeiboEdit.getText();
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());
				}
				break;
			case 7:
				//微博发送失败
				MessageUtils.showCustomMsg(context, "微博发送失败!");
				// Failures with codes 7 and 10 and success with 11 close the screen, while 8 and 9
				// only drop the dialog so the user can edit and send again.
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				InviteWeiboFriendsActivity.this.finish();
				break;
			case 8:
				MessageUtils.showCustomMsg(context, "不能超过140个字符! ");
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				break;
			case 9:
				MessageUtils.showCustomMsg(context, "请输入内容!");
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				break;
			case 10:
				//短时间内不能发布相同的微博
				MessageUtils.showCustomMsg(context, "短时间内不能发布相同的微博!");
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				InviteWeiboFriendsActivity.this.finish();
				break;
			case 11:
				//微博发送成功
				MessageUtils.showCustomMsg(context, "微博发送成功!");
				InviteWeiboFriendsActivity.this.removeDialog(DIALOG_KEY);
				InviteWeiboFriendsActivity.this.finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUi has to run before messages 2, 5 and 6 are queued, because the handler writes to
		// views it looks up.
		setContentView(R.layout.invite_weibo_friends);
		online = new CheckNetwork(context);
		// 新浪微博授权
		accessToken = AccessTokenKeeper.readAccessToken(context);
		api = new StatusesAPI(accessToken);
		sinaUid = SharedPreUtils.getUid(context);
		Bundle bundle = this.getIntent().getExtras();
		inviteStr = new StringBuffer();
		// getExtras() returns null when the screen is started without extras, so the caller must
		// supply a bundle holding this key.
		String inviteUserName = bundle.getString("inviteUserName");
		inviteStr.append("知己知彼, 你知道吗？ ");
		// The picked name becomes a mention, so a name "abc" adds "@abc" to the text.
		inviteStr.append("我刚刚安装了#Android版知己知彼#,它可以将您关注的新浪微博好友合并至本地通讯录,是您掌上通讯录的完善利器噢！").append("@"+inviteUserName);
		inviteStr.append(" 赶快去下载体验吧~ http://t.cn/zjsrSdE  (来自@Android版知己知彼)");
		// 初始化UI
		this.initUi();
		
		// Handled in queue order: 2 sets the text, which also fires the watcher, then 5 sets the
		// counter and 6 moves the cursor.
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(5);
		handler.sendEmptyMessage(6);
	}
	
	/**
	 * 初始化UI
	 */
	private void initUi() {
		
		// 后退按钮
		backBtn = (Button) findViewById(R.id.invite_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteWeiboFriendsActivity.this.finish();
			}
		});
		
		// 发送按钮
		saveWeiboBtn = (Button) findViewById(R.id.invite_page_setting_save);
		saveWeiboBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap submits a new task, and each task shows its own progress dialog through
				// message 3.
				ThreadPoolUtils.execute(new MyRunnable());
			}
		});
		
		// 微博文字
		inviteWeiboEdit = (EditText) findViewById(R.id.invite_weibo_info_edit);
		inviteWeiboEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Also fires for the setText done by message 2, so the counter is right from the
				// start.
				handler.sendEmptyMessage(5);
			}
		});
		
		// 剩余微博统计
		weiboStatusLengthTv = (TextView) findViewById(R.id.weibo_status_length_tv);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
        // Only DIALOG_KEY gets a dialog. It can be cancelled with back, which hides it but leaves
        // a running upload going.
        switch(id) {
            case DIALOG_KEY:
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("正在发布微博...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                dialog = progressDialog;
                break;
            default:
                dialog = null;
        }
        
        return dialog;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	private class MyRunnable implements Runnable {
		@Override
		public void run() {
			// Offline sends only code 1. The dialog is not shown in that case.
			if(online.online()) {
				// 显示发送对话框
				handler.sendEmptyMessage(3);
				
				String status = inviteWeiboEdit.getText().toString();
				// The same count as the on-screen counter, so a negative value here is what shows
				// as "超出" in red.
				int remainingCount = Utils.getEditWordCount(status);
				// Empty text is rejected before the length check, giving code 9 ahead of code 8.
				if(!TextUtils.isEmpty(status)) {
					// 超过140个字无法发送
					if(remainingCount < 0) {
						handler.sendEmptyMessage(8);
					} else {
						// The upload needs this image file. If it is missing, the send is reported
						// as failed with code 7.
						String filePath = Setting.SDPATH + Setting.WEIBO_PICTURE_DIR_PATH + Setting.WEIBO_LONG_IMAGE_NAME;
						File imgFile = new File(filePath);
						if(imgFile.exists()) {
							// The callbacks only post codes, so the thread the SDK calls them on
							// does not matter to the UI.
							api.upload(status, filePath, "", "", new RequestListener() {
								@Override
								public void onIOException(IOException arg0) {
									handler.sendEmptyMessage(7);
								}
								
								@Override
								public void onError(WeiboException e) {
									// A message containing "rep" maps to code 10. Any other error
									// is a general failure.
									if(e.getMessage().contains("rep")) {
										// 短时间内不能发布相同的微博
										handler.sendEmptyMessage(10);
									} else {
										handler.sendEmptyMessage(7);
									}
								}
								
								@Override
								public void onComplete(String arg0) {
									handler.sendEmptyMessage(11);
								}
							});
						} else {
							handler.sendEmptyMessage(7);
						}
					}
				} else {
					handler.sendEmptyMessage(9);
				}
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

}
