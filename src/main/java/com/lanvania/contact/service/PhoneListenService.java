/*
 * Runs a started service that watches the phone's call state and, while a stored setting is on,
 * shows a floating card over other apps for an incoming caller who is linked to a Weibo account.
 * onCreate inflates the card once and registers TelListener. On ringing, createView finds the
 * relation by phone number, takes the user and a post from the local database or, when no user is
 * cached and the device is online, from Sina, fills the card and adds it to the window manager. A
 * touch listener drags the card by updating the shared window params, and an idle call state or a
 * tap on the close image removes it.
 */
package com.lanvania.contact.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.DateUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;

public class PhoneListenService extends Service {
	int state;
	private Context context = this;
	private DataHelper dbHelper;
	private WindowManager wm;
	private View view;
	private RelativeLayout layout;

	private static final String TAG = "PhoneListener";

	private ImageView closeImg, friendImg, genderMimg, genderFimg;
	private TextView callNameTv, callDescriptionTv, callWeiboNameTv,
			weiboTimeTv, weiboInfoTv, callLocationTv;

	/**
	 * x and y hold the last raw touch position, with y shifted up by 25; StartX and StartY keep
	 * where the press began. onTouch writes them and showImg and updateViewPosition read them.
	 */
	private float x, y, StartX, StartY;
	/**
	 * Offset of the finger inside the card at ACTION_DOWN, subtracted when moving so the grabbed
	 * point stays under the finger.
	 */
	private float mTouchStartX, mTouchStartY;
	private CheckNetwork online = null;
	private ImageDownloader imageDownloader;
	private int screenWidth, screenHeight;
	private SyncImageLoader syncImageLoader;
	/**
	 * Reread from shared preferences on every call-state change, so the stored value, not this
	 * default, decides.
	 */
	private boolean isOpen = true;
	private TelListener telListener = new TelListener();
	/**
	 * Matches a leading 0, two or three digits, an optional hyphen, then seven or eight digits,
	 * such as "010-12345678".
	 */
	private static String reg = "0\\d{2,3}-?\\d{7,8}";

	@Override
	public void onCreate() {
		dbHelper = new DataHelper(context);
		online = new CheckNetwork(context);
		imageDownloader = ImageDownloader.getInstance(context);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels - 50;

		// 监听电话状态
		TelephonyManager telManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Call-state changes reach telListener from here until onDestroy switches listening off.
		telManager.listen(telListener, PhoneStateListener.LISTEN_CALL_STATE);

		view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.call_info_view, null);
		// Alpha runs from 0 to 255, so 180 leaves the card background partly transparent.
		view.getBackground().setAlpha(180);
		// Must follow the inflate, since initUi looks up the card's children inside view.
		initUi();
		super.onCreate();
	}

	private void initUi() {
		closeImg = (ImageView) view.findViewById(R.id.call_view_close_img);
		// Removing a view that is not currently added throws, which the catch absorbs, so tapping
		// close on a card already removed does nothing harmful.
		closeImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wm != null) {
					try {
						wm.removeView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		weiboTimeTv = (TextView) view.findViewById(R.id.weibo_time_tex);
		friendImg = (ImageView) view.findViewById(R.id.user_head_portrait_img);
		callNameTv = (TextView) view.findViewById(R.id.call_name_tx);
		callDescriptionTv = (TextView) view.findViewById(R.id.call_description_tx);
		callWeiboNameTv = (TextView) view.findViewById(R.id.call_weibo_name_tx);
		weiboInfoTv = (TextView) view.findViewById(R.id.call_info_tex);
		genderFimg = (ImageView) view.findViewById(R.id.call_gender_w_img);
		genderMimg = (ImageView) view.findViewById(R.id.call_gender_m_img);
	}

	/**
	 * Rebuilds the window params on each ringing call and keeps them in the params field for
	 * updateViewPosition. TYPE_PHONE places the card above other apps, and the two flags let keys
	 * and touches outside the card reach the app below.
	 */
	public void createView(String num) {
		wm = (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		params = new LayoutParams();
		params.gravity = Gravity.TOP;
		params.type = LayoutParams.TYPE_PHONE;
		params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.RGBA_8888;
		params.height = LayoutParams.WRAP_CONTENT;
		params.width = LayoutParams.WRAP_CONTENT;

		// A matching number keeps only its last eight characters, so "010-12345678" becomes
		// "12345678" before the lookup; a number that does not match is used as it is.
		if (num.matches(reg)) {
			num = num.substring(num.length() - 8, num.length());
		}

		// Only a number with a stored contact relation gets a card; for any other number nothing
		// is added to the window.
		if (dbHelper.isHaveContactRelation(num, "")) {
			Relation rel = dbHelper.getRelByContactPhoneNum(num);
			User user = dbHelper.getUserByUid(String.valueOf(rel.getSite_uid()));
			Status status = null;
			// The locally cached user is used first; otherwise it is fetched online, and the first
			// post is fetched separately when the user carries none. getUserByUid gives a blank user
			// (id 0) when none is cached.
			if (user.getId() != 0) {
				status = dbHelper.getStatusBysid(String.valueOf(user.getSid()));
			} else {
				if (online.online()) {
					user = Sina.parseUsers(String.valueOf(rel.getSite_uid()), context);
					status = user.getStatus();
					if (status == null) {
						status = Sina.getFirstStatus(String.valueOf(rel.getSite_uid()), context);
					}
					// Weibo's date form, turned into the stored form that toDate reads below.
					status.setCreated_at(DateUtils.formatter(DateUtils.parseDate(status.getCreated_at(), "EEE MMM dd HH:mm:ss z yyyy")));
				}
			}

			// A failed avatar download is only logged, so the card is still filled and shown.
			try {
				imageDownloader.download(user.getAvatar_large(), friendImg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			callNameTv.setText(rel.getContact_name());
			// Only "f" and "m" switch the icons; any other value leaves both icons as they were
			// from the layout or an earlier call.
			if (user.getGender().equals("f")) {
				genderFimg.setVisibility(View.VISIBLE);
				genderMimg.setVisibility(View.GONE);
			} else if (user.getGender().equals("m")) {
				genderMimg.setVisibility(View.VISIBLE);
				genderFimg.setVisibility(View.GONE);
			}
			callDescriptionTv.setText(user.getDescription());
			callWeiboNameTv.setText(user.getScreen_name());
			// The stored date string is parsed by toDate and turned into display text by
			// converTime.
			weiboTimeTv.setText(DateUtils.converTime(DateUtils.toDate(status.getCreated_at())));
			weiboInfoTv.setText(status.getText());
			// Adding the card while it is still shown throws; the catch in TelListener absorbs it.
			wm.addView(view, params);
			// Each shown card gets a fresh listener, which replaces the one set on an earlier
			// call.
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					x = event.getRawX();
					y = event.getRawY() - 25; // 25 is the status bar's hight
					Log.i("currP", "currX" + x + "====currY" + y);
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: // Button pressed
						state = MotionEvent.ACTION_DOWN;
						// getX and getY are relative to the card, unlike the raw screen
						// coordinates above.
						mTouchStartX = event.getX();
						mTouchStartY = event.getY();
						Log.i("startP", "startX" + mTouchStartX + "====startY" + mTouchStartY);
						StartX = x;
						StartY = y;
						break;
					case MotionEvent.ACTION_UP: // Button released
						state = MotionEvent.ACTION_UP;
						updateViewPosition();
						// Offsets are cleared only after the final position update has used them.
						mTouchStartX = mTouchStartY = 0;
						break;
					case MotionEvent.ACTION_MOVE: // Move pointer
						state = MotionEvent.ACTION_MOVE;
						updateViewPosition();
						break;
					}
					// Returning true consumes every event, so the card receives the whole down,
					// move and up sequence.
					return true;
				}
			});
		}
	}

	/**
	 * Shows the close image when the finger moved less than 1.5 pixels on both axes since the
	 * press and the image is hidden, for example a press at (100, 200) ending at (100.5, 200.8);
	 * otherwise it hides the image if shown.
	 */
	public void showImg() {
		if (Math.abs(x - StartX) < 1.5 && Math.abs(y - StartY) < 1.5 && !closeImg.isShown()) {
			closeImg.setVisibility(View.VISIBLE);
		} else if (closeImg.isShown()) {
			closeImg.setVisibility(View.GONE);
		}
	}

	/**
	 * Null until createView runs; updateViewPosition's catch absorbs the exception a move would
	 * raise before then.
	 */
	private LayoutParams params = null;

	/** Move and update view. */
	private void updateViewPosition() {

		try {
			// Example: a raw touch at (300, 425) gives y = 400, and a grab offset of (40, 20)
			// places the card at x = 260, y = 380.
			params.x = (int) (x - mTouchStartX);
			params.y = (int) (y - mTouchStartY);
			wm.updateViewLayout(view, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class TelListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Read on every change, so switching the setting takes effect on the next call without
			// restarting the service.
			isOpen = SharedPreUtils.getBooleanSharePre(context, "isComePhone", "isOpen");
			if (isOpen) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					try {
						createView(incomingNumber);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (wm != null) {
						try {
							wm.removeView(view);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; it cannot be bound.
		return null;
	}

	@Override
	public void onDestroy() {
		// The call-state listener and the database are released with the service.
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(telListener, PhoneStateListener.LISTEN_NONE);
		dbHelper.Close();
		super.onDestroy();
	}

}
