/*
 * Refreshes the stored data of every Weibo user linked to a contact, on a timer that runs at once
 * and then every four hours while the network is up. Each run starts a thread that first fetches
 * the profile of each related user. It then replaces each user's stored status, updates the user
 * row and downloads the avatar. onStart schedules the task only once, and onDestroy cancels the
 * timer and closes the database.
 */
package com.lanvania.contact.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.http.CheckNetwork;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.FileOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerDownloadService extends Service {

	/**
	 * 4 × 3600 × 1000 = 14,400,000 ms, so a refresh runs every four hours.
	 */
	long timeInterval = 4 * 3600 * 1000;// 时间间隔
	private TimerTask task;
	private Timer timer;
	private CheckNetwork online = null;
	private DataHelper dbHelper;

	@Override
	public void onCreate() {
		online = new CheckNetwork(this);
		dbHelper = new DataHelper(this);
		timer = new Timer();
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// The null check keeps repeated starts from scheduling a second task; the first run has no
		// delay.
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Without a network the run is skipped, and the timer tries again at the next
					// interval.
					if (online.online() == true) {
						downloadWeiboInfo();
					}
				}
			};
			timer.schedule(task, 0, timeInterval);
		}
		super.onStart(intent, startId);
	}

	/**
	 * Runs on its own thread, so the network requests do not hold the timer thread. Profiles are
	 * fetched for every relation first, then each user is saved in a second loop.
	 */
	private void downloadWeiboInfo() {
		new Thread(new Runnable() {
			public void run() {
				List<User> users = new ArrayList<User>();
				List<Relation> relations = dbHelper.getRelList("1", "");
				for (Relation relation : relations) {
					// parseUsers may add null when the profile request fails; the second loop
					// checks for null.
					if (relation != null && online.online() == true) {
						users.add(Sina.parseUsers(
								String.valueOf(relation.getSite_uid()),
								TimerDownloadService.this));
					}
				}
				for (User user : users) {
					// A status embedded in the profile is used; otherwise the newest post is
					// fetched with getFirstStatus.
					Status status = null;
					if (user != null && user.getStatus() != null) {
						status = user.getStatus();
					} else {
						if (user != null && online.online() == true) {
							status = Sina
									.getFirstStatus(
											String.valueOf(user.getId()),
											TimerDownloadService.this);
						}
					}
					long statuResult = -1;
					if (status != null) {
						// Deleting first means the status saved next replaces the earlier copy
						// with the same id.
						dbHelper.delWeiboStatus(String.valueOf(status.getId()));
						statuResult = dbHelper.saveWeiboStatus(status);
					}
					if (statuResult != -1) {
						// Only a user whose status was saved is updated; the remark is cleared,
						// and the image path comes from the screen name.
						user.setRemark("");
						user.setUser_img_path(Setting.SDPATH
								+ Setting.WEIBO_IMAGE_DIR_PATH
								+ user.getScreen_name() + ".jpg");
						user.setSid(status.getId());
						long updateResult = dbHelper.updateWeiboUser(user);
						// The avatar is downloaded only after the database update succeeds and
						// while still online.
						if (updateResult != -1 && online.online() == true) {
							FileOperator.downWeiboUserImg(
									user.getProfile_image_url(),
									user.getUser_img_path());
						}
					}
				}
			}
		}).start();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		task = null;
		// Cancelling the timer stops further scheduled runs before the database is closed.
		timer.cancel();
		dbHelper.Close();
		super.onDestroy();
	}

}
