/*
 * Collects feedback text and sends it off the UI thread. The save button checks connectivity, then
 * either queues MyRunnable on ThreadPoolUtils or posts message 1 straight to the handler.
 * MyRunnable sends non-empty text through FeedbackUtils with the stored screen name, then reports
 * back with message 2 (sent) or 3 (empty). The Handler acts on those codes on the UI thread; after
 * a successful send it clears the box and closes the screen.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.utils.FeedbackUtils;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.ThreadPoolUtils;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends Activity {
	private static final String TAG = "AboutUSActivity";
	/** 返回按钮 */
	private Button backBtn;
	private Context context = this;
	private EditText feedbackInfoEdit;
	private CheckNetwork online = null;

	/** 保存按钮 */
	private Button saveBtn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		online = new CheckNetwork(context);
		backBtn = (Button) findViewById(R.id.feedback_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		saveBtn = (Button) findViewById(R.id.feedback_page_setting_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The connectivity check runs before any work is queued, so an offline user sees
				// the notice at once and nothing is submitted.
				if (online.online()) {
					ThreadPoolUtils.execute(new MyRunnable());
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		});
		feedbackInfoEdit = (EditText) findViewById(R.id.feedback_info_edit);
	}

	/**
	 * Runs on a pool thread; apart from reading the text, its results reach the screen only
	 * through handler messages.
	 */
	private class MyRunnable implements Runnable {
		public void run() {
			String content = feedbackInfoEdit.getText().toString();
			// Only an exactly empty string counts as empty, so text made only of spaces is still
			// sent.
			if (!content.equals("")) {
				// The sender tag is "@" followed by the value read with the "userScreenName" and
				// "name" arguments; for example, a stored "abc" yields "@abc".
				String userWeiboName = "@"
						+ SharedPreUtils.getSharePre(context,
								"userScreenName", "name");
				FeedbackUtils.feedback(content, userWeiboName);
				// Message 2 is posted only after feedback returns, so the screen closes once the
				// send call has finished.
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(3);
			}
		}
	};

	/**
	 * The handler is created as a field while the activity is built on the main thread, so it
	 * binds to the main looper and handleMessage runs on the UI thread even for messages from
	 * MyRunnable.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				MessageUtils.showTaskQueueMsg("无法连接到网络,请检查网络配置", context);
				break;
			case 2:
				MessageUtils.showCustomMsg(context, "感谢您的反馈！");
				feedbackInfoEdit.setText("");
				finish();
				break;
			case 3:
				MessageUtils.showCustomMsg(context, "反馈不能为空！");
				break;
			default:
				break;
			}
		};
	};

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
