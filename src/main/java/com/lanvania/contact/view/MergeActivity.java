/*
 * Screen that merges stored profile data into the phone's contacts when the user taps the center
 * image, spinning a loading image while it works. A tap posts message 2 if no merge is running, or
 * message 3 if one is. Message 2 starts the animation and runs GetMergeTask. The task loads the
 * relations in the background and updates one contact per relation, then posts message 1. Message
 * 1 reports how many relations were processed and stops the animation. The task and the handler
 * share relationList and the isMergeNow flag.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.MessageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并完善联系人信息
 * 
 */
public class MergeActivity extends Activity {
	private static final String TAG = "MergeActivity";

	private Button backBtn;

	private Context context = this;

	private DataHelper dbHelper;

	// 加载旋转动画
	private Animation intellLoadingAnim;

	// 加载旋转圆
	private ImageView mergeLoadingImg;

	// 中心圆
	private ImageView mergeCenterImg;

	private List<Relation> relationList = null;

	/**
	 * Set in onPreExecute and cleared in onPostExecute. Both run on the UI thread, as do the tap
	 * handler's checks, so a second tap during a merge only shows the "already merging" message.
	 */
	private boolean isMergeNow = false; // 是否正在合并

	/**
	 * Message codes: 1 means the merge finished, 2 means start a merge, and 3 means a merge is
	 * already running.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// The count is the size of the list loaded by the last doInBackground run. For
				// example, 3 relations gives "合并完善了 3 位".
				MessageUtils
						.showCustomMsg(
								context,
								"此次共为您合并完善了 " + relationList.size()
										+ " 位联系人信息,\n赶快去通讯录查看吧~");

				// 停止动画
				mergeLoadingImg.clearAnimation();

				break;
			case 2:
				mergeLoadingImg.startAnimation(intellLoadingAnim);

				// The empty-string argument is ignored by doInBackground.
				new GetMergeTask().execute("");
				break;
			case 3:
				MessageUtils.showCustomMsg(context, "目前正在合并中~ ");
				break;
			}
		}
	};

	/**
	 * 获取合并列表任务
	 * 
	 * 
	 */
	private class GetMergeTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			// Empties any list left from an earlier run before the new one is loaded.
			if (!relationList.isEmpty()) {
				relationList.clear();
			}

			isMergeNow = true;

		}

		@Override
		public String doInBackground(String... params) {

			User user;

			// The fetched list replaces the field, and its size is what message 1 later reports.
			relationList = dbHelper.getRelList("1", "");

			for (Relation relation : relationList) {

				// 根据关联的用户id获取用户
				user = dbHelper
						.getUserByUid(String.valueOf(relation.getSite_uid()));

				// If one contact update fails, the exception is printed and the loop goes on to
				// the next relation.
				try {
					ContactsPersonUtils.updateContact(context,
							relation.getContact_name(), user);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return "";
		}

		@Override
		public void onPostExecute(String result) {

			// Posted before the flag is cleared. Both steps run on the UI thread, so no tap can be
			// handled between them.
			handler.sendEmptyMessage(1);

			isMergeNow = false;
		}

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge_contacts);

		dbHelper = new DataHelper(context);

		mergeLoadingImg = (ImageView) findViewById(R.id.merge_rele_loading_image);
		mergeCenterImg = (ImageView) findViewById(R.id.merge_rele_center_img);
		// 关闭
		backBtn = (Button) findViewById(R.id.merge_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Created here so that onPreExecute's isEmpty check has a list to test on the first merge.
		relationList = new ArrayList<Relation>();

		// 加载动画
		intellLoadingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading_rotate_rele);
		// A linear interpolator keeps the rotation at a steady speed rather than easing in and
		// out.
		intellLoadingAnim.setInterpolator(new LinearInterpolator());
		
		mergeCenterImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isMergeNow == false)
					handler.sendEmptyMessage(2);
				else
					handler.sendEmptyMessage(3);
			}
		});
	}

	public void showCustomToast(String textContent) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) this
				.findViewById(R.id.llToast));

		TextView text = (TextView) layout.findViewById(R.id.tvTextToast);
		text.setText(textContent);

		// 使用自定义的layout创建的时候就不能再用setText（string）等设置文字

		Toast toast = new Toast(getApplicationContext());

		// Shows the toast near the top, centered horizontally and offset 100 pixels down.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause are paired so session time is recorded for this screen.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
