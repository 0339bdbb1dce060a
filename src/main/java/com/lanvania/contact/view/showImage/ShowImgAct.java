/*
 * Shows one picture loaded through ImageDownloader, and scales the view with the zoom buttons.
 * Each step multiplies or divides the scale by 1.25, kept between 0.5 and 4.
 */
package com.lanvania.contact.view.showImage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.lanvania.contact.R;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.umeng.analytics.MobclickAgent;

/**
 * 查看大图：extra "avatarImgUrl" 是图片地址，"imgName" 是用户或微博的 id；
 * 下方的 ZoomControls 放大缩小图片。
 */
public class ShowImgAct extends Activity {
	private static final float ZOOM_STEP = 1.25f;
	private static final float ZOOM_MIN = 0.5f;
	private static final float ZOOM_MAX = 4f;

	private ImageView zoomView;
	private ZoomControls zoomCtrl;
	private String imgName;
	private String avatarImgUrl;
	/**
	 * The current scale. It starts at 1, the layout size.
	 */
	private float scale = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		imgName = getIntent().getStringExtra("imgName");
		avatarImgUrl = getIntent().getStringExtra("avatarImgUrl");

		zoomView = (ImageView) findViewById(R.id.zoomView);
		// imgName is used only as the content description.
		zoomView.setContentDescription(imgName);
		// A null or empty url leaves the view as the layout sets it.
		if (avatarImgUrl != null && !"".equals(avatarImgUrl)) {
			ImageDownloader.getInstance(this).download(avatarImgUrl, zoomView);
		}

		zoomCtrl = (ZoomControls) findViewById(R.id.zoomCtrl);
		zoomCtrl.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScale(scale * ZOOM_STEP);
			}
		});
		zoomCtrl.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScale(scale / ZOOM_STEP);
			}
		});
	}

	private void setScale(float s) {
		// Clamped. From 1, four zoom-ins give 1.25^4 ≈ 2.44, and seven give about 4.77, clamped to
		// 4.
		scale = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, s));
		zoomView.setScaleX(scale);
		zoomView.setScaleY(scale);
		// Buttons are disabled at the limits. Zooming out from 4 gives 3.2, so the steps do not
		// land on the earlier values.
		zoomCtrl.setIsZoomInEnabled(scale < ZOOM_MAX);
		zoomCtrl.setIsZoomOutEnabled(scale > ZOOM_MIN);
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
