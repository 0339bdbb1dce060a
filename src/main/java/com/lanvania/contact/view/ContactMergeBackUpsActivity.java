/*
 * Shows the contact merge and backup screen. onCreate inflates the layout, opens a DataHelper and
 * a CheckNetwork, and then initUi wires each button and fills in the last-backup label. The back
 * button closes the screen, the merge button opens MergeActivity, and the backup and recover
 * buttons each show a toast. The DataHelper opened in onCreate is closed in onDestroy, and
 * onResume and onPause report the screen's visible time to Umeng analytics.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.SharedPreUtils;
import com.umeng.analytics.MobclickAgent;

public class ContactMergeBackUpsActivity extends Activity {
	private static final String TAG = "ContactMergeBackUpsActivity";

	private DataHelper dbHelper;
	/** 返回按钮 */
	private Button backBtn;
	/** 合并数量信息 */
	private TextView rel_yet_num_tex;
	
	/** 上次备份时间信息 */
	private TextView cmb_backups_last_time_tex;
	
	/** 通讯库中的联系人数 */
	private TextView backups_contact_num_tex;
	
	/** 合并联系人按钮 */
	private ImageButton cmb_merge_imgbtn;
	
	/** 备份通讯录按钮 */
	private ImageButton cmb_backups_imgbtn;
	
	/** 恢复按钮 */
	private ImageButton cmb_recover_imgbtn;
	private Context context = this;
	private CheckNetwork online = null;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUi runs, or every findViewById there returns null and
		// the first setOnClickListener call throws.
		this.setContentView(R.layout.contact_merge_backups);
		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		initUi();
	}

	/**
	 * 
	 * @Description 初始化界面
	 */
	private void initUi() {
		/** 返回按钮 */
		backBtn = (Button) findViewById(R.id.cmb_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		/** 合并联系人按钮 */
		cmb_merge_imgbtn = (ImageButton) findViewById(R.id.cmb_merge_imgbtn);
		cmb_merge_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, MergeActivity.class));
			}
		});
		
		/** 备份联系人按钮 */
		cmb_backups_imgbtn = (ImageButton) findViewById(R.id.cmb_backups_imgbtn);
		cmb_backups_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "暂未完成 敬请等待...", 100).show();
			}
		});
		
		/** 恢复联系人按钮 */
		cmb_recover_imgbtn = (ImageButton) findViewById(R.id.cmb_recover_imgbtn);
		cmb_recover_imgbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "暂未完成 敬请等待...", 100).show();
			}
		});
		
		
		/** 合并信息数量*/
		rel_yet_num_tex = (TextView) findViewById(R.id.rel_yet_num_tex);
		
		/** 上次备份时间 */
		cmb_backups_last_time_tex = (TextView) findViewById(R.id.cmb_backups_last_time_tex);
		
		// The stored time comes from SharedPreUtils with the "cmb_backups_time" and "backupstime"
		// arguments.
		String backupsLastTime=SharedPreUtils.getSharePre(context, "cmb_backups_time", "backupstime");
		// The label gets text only when that string is non-null and non-empty; otherwise it keeps
		// whatever the layout gives it.
		if (null != backupsLastTime && !"".equals(backupsLastTime)) {//当读取SharedPreUtils中存储的时间
			cmb_backups_last_time_tex.setText("上次备份时间: "+backupsLastTime);
		}
		
		
	}


	public void onResume() {
		super.onResume();
		// This call is paired with MobclickAgent.onPause below so the analytics library can time
		// how long this screen stays in front.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper created once in onCreate, so each instance opens and closes exactly
		// one DataHelper.
		dbHelper.Close();
	}
}
