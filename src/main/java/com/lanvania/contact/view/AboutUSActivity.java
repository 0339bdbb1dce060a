/*
 * Shows the about page with the installed version name and a back button that finishes the
 * activity. Umeng analytics is told of each resume and pause.
 */
package com.lanvania.contact.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们：显示版本号，返回按钮关闭页面。
 */
public class AboutUSActivity extends Activity {
	/** 返回按钮 */
	private Button backBtn;
	private TextView versionTex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		backBtn = (Button) findViewById(R.id.about_page_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionTex = (TextView) findViewById(R.id.about_us_versionTex);
		versionTex.setText("版本：" + getVersionName());
	}

	private String getVersionName() {
		try {
			// The name comes from the installed package. When the package is not found the name is
			// empty, so the label reads just 版本：.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
