/*
 * Drives the incoming-call popup end to end. Accounts and posts are set up on WeiboService, and
 * contacts are linked to them in the local store. Boot then starts PhoneListenService, and the
 * shadow TelephonyManager reports ringing and idle states. After each state change the window
 * manager's views are searched for the popup and its fields are checked. Linking must come before
 * bootAndRunService, and each ring is paired with idle so that the next call starts with no popup
 * on screen.
 */
package com.lanvania.contact.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.SharedPreUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Date;

import standin.WeiboService;

/** The caller popup. */
public class CallPopupTest extends JobTestBase {

	/**
	 * Milliseconds in an hour, used to set post times relative to now.
	 */
	private static final long HOUR = 3600 * 1000;

	/**
	 * Account 3 gets two posts, five and three hours old, so a popup for it must show the newer
	 * one, three hours old.
	 */
	@Before
	public void accounts() {
		weiboUser(1, "我", "", "m", "北京", "");
		weiboUser(2, "小张", "", "m", "上海", "爱跑步");
		weiboUser(3, "四妹", "", "f", "广州", "摄影师");
		WeiboService.addStatus(2, "今天跑了十公里", System.currentTimeMillis() - 2 * HOUR, 0, null, null);
		WeiboService.addStatus(3, "旧照片", System.currentTimeMillis() - 5 * HOUR, 0, null, null);
		WeiboService.addStatus(3, "新照片", System.currentTimeMillis() - 3 * HOUR, 0, null, null);
		signIn(1);
		// Set on the first entry (StartActivity); the myself tab's switch turns it off.
		SharedPreUtils.setBooleanSharePre(app, "isComePhone", "isOpen", true);
	}

	@Test
	public void ringingLinkedNumberShowsProfileIdleRemovesItAndSwitchTurnsItOff() throws Exception {
		link("张三", "13800000001", 2, true);
		link("李四", "01087654321", 3, true);
		bootAndRunService();

		ring("13700000000"); // not linked
		// With no linked contact for the number, no window is added at all.
		assertNull(popup());

		ring("010-87654321"); // a landline matches on its last 8 digits
		View popup = popup();
		assertEquals("李四", text(popup, R.id.call_name_tx));
		assertEquals("四妹", text(popup, R.id.call_weibo_name_tx));
		assertEquals("摄影师", text(popup, R.id.call_description_tx));
		// Of account 3's two posts, the three-hour-old one is newer, so it shows, with its age in
		// whole hours.
		assertEquals("新照片", text(popup, R.id.call_info_tex));
		assertEquals("3小时前", text(popup, R.id.weibo_time_tex));
		// Account 3 was made with gender "f", which shows the w image and hides the m one.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.call_gender_w_img).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.call_gender_m_img).getVisibility());

		// Going idle must remove the window, and the next ring builds a fresh popup for another
		// contact, so nothing from 四妹 may remain on it.
		idle();
		assertNull(popup());
		ring("13800000001");
		assertEquals("小张", text(popup(), R.id.call_weibo_name_tx));
		assertEquals("今天跑了十公里", text(popup(), R.id.call_info_tex));
		idle();

		// Once this switch value is false, even a linked number rings without a popup.
		SharedPreUtils.setBooleanSharePre(app, "isComePhone", "isOpen", false);
		ring("13800000001");
		assertNull(popup());
	}

	@Test
	public void ringingUncachedLinkedNumberShowsUserFetchedFromWeibo() throws Exception {
		// Not cached, so only the relation is saved. The user and its latest post must therefore
		// come from Weibo when the call rings, yet the popup shows the same fields as in the
		// cached case.
		link("李四", "13900000002", 3, false);
		bootAndRunService();

		ring("13900000002");
		View popup = popup();
		assertEquals("李四", text(popup, R.id.call_name_tx));
		assertEquals("四妹", text(popup, R.id.call_weibo_name_tx));
		assertEquals("摄影师", text(popup, R.id.call_description_tx));
		assertEquals("新照片", text(popup, R.id.call_info_tex));
		assertEquals("3小时前", text(popup, R.id.weibo_time_tex));
	}

	/** The phone boots: FirstStartReceiver starts the service, which is then run. */
	private void bootAndRunService() {
		// Idling the main looper delivers the boot broadcast to its receiver, which must happen
		// before runStartedService looks for the started service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(PhoneListenService.class);
	}

	/** A contact linked to Weibo user uid; cached keeps the user and its latest post locally, as linking does. */
	private void link(String name, String phone, long uid, boolean cached) throws Exception {
		contact(name, phone);
		// Takes the first contact whose name matches, so names must differ within a test.
		ContactsPerson p = ContactsPersonUtils.getAllContactsInfo(app, name).get(0);
		DataHelper db = new DataHelper(app);
		if (cached) {
			// The status is saved first and its id copied into the user's sid, which is how a
			// stored user points at its latest post.
			User u = Sina.parseUsers(String.valueOf(uid), app);
			db.saveWeiboStatus(u.getStatus());
			u.setSid(u.getStatus().getId());
			db.saveWeiboUser(u);
		}
		Date now = new Date();
		// Status 1 with clear and recommend flags 0, the same shape as a link made by hand; all
		// three times are now.
		db.saveRelation(new Relation(p.getId(), name, p.getPhone(), p.getSort_key(), uid, 1, now, now, now, 0, 1, 0, 0, 0));
	}

	private void ring(String number) {
		// The shadow hands the state and number to the registered phone-state listeners, which is
		// how the service learns of the call.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
	}

	private void idle() {
		// Idle carries no number, so null is passed.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** The call_info_view window, or null when none is shown. */
	private View popup() {
		// The popup is found by its content, not by the order of windows: the first added view
		// holding call_info_tex is returned.
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.call_info_tex) != null) {
				return v;
			}
		}
		return null;
	}
}
