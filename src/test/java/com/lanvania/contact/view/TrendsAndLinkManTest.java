/*
 * Runs the trends and contacts screens under Robolectric against WeiboService and the phone
 * contacts, and checks what the user sees after each action. Each test first seeds Weibo users,
 * follows and posts through WeiboService and phone contacts through contact. It then ties each
 * contact to a Weibo user with link, signs in, and only then builds the activity, since the
 * screens read that data as they load. Screens are driven by touch events, clicks and list
 * listeners, then read back through rows, row, toasts, dialogs and the next started intent.
 * Positions given to row and to the listeners count the list's header views, while rows counts
 * data rows only.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.MyLetterListView;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.ContactsPersonUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.Date;

import standin.WeiboService;

/** Trends tab, contacts tab. */
public class TrendsAndLinkManTest extends JobTestBase {

	@Before
	public void touchScreen() {
		// Touch mode is set before every test so that the screens start as on a device being
		// touched rather than driven by keys.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void trendsPageLinkedPostsAndRefreshFromWeibo() throws Exception {
		// 我, uid 1, is the signed-in account; with no follows yet, the trends screen must first
		// show its empty state.
		weiboUser(1, "我", "", "m", "上海", "");
		signIn(1);
		ActivityController<TrendsActivity> c = Robolectric.buildActivity(TrendsActivity.class).setup();
		TrendsActivity trends = c.get();
		waitFor("the empty state", () -> trends.findViewById(R.id.trends_center_rel).getVisibility() == View.VISIBLE);

		// Old posts start 30 days back and are one hour apart (86400000 ms is a day, 3600000 ms an
		// hour), so 友0's post is the oldest and 友21's the newest.
		long t0 = System.currentTimeMillis() - 30 * 86400000L;
		for (int i = 0; i < 22; i++) {
			weiboUser(100 + i, "友" + i, "", "f", "", "");
			WeiboService.follow(1, 100 + i);
			WeiboService.addStatus(100 + i, "旧文" + i, t0 + i * 3600000L, 0, null, null);
			// Contact names run from 朋友A to 朋友V ('A' + 21 is 'V'), with numbers 13900001000 to
			// 13900001021, and are linked to 友0 to 友21 in the same order.
			contact("朋友" + (char) ('A' + i), "1390000" + (1000 + i));
			link(app, "朋友" + (char) ('A' + i), 100 + i);
		}
		// Pausing and resuming makes the already built activity load again, now with 22 linked
		// friends.
		c.pause().resume();
		XListView list = (XListView) trends.findViewById(R.id.trends_linkman_listview);
		// The first page holds 20 of the 22 posts, newest first, so position 1, just after the
		// list's one header, is 朋友V with 旧文21.
		waitFor("the first page", () -> rows(list) == 20);
		assertEquals(View.VISIBLE, trends.findViewById(R.id.trends_listview_lin).getVisibility());
		assertEquals(View.GONE, trends.findViewById(R.id.trends_center_rel).getVisibility());
		assertEquals("朋友V", row(list, 1, R.id.trends_name_tv));
		assertEquals("旧文21", row(list, 1, R.id.trends_info_tv));

		// Loading more adds the last 2 posts and shows the no-more toast; the oldest, 朋友A, lands
		// at position 22.
		loadMore(list);
		waitFor("the last page", () -> rows(list) == 22);
		assertEquals("无更多动态信息！", toast());
		assertEquals("朋友A", row(list, 22, R.id.trends_name_tv));

		// Clearing the active network through the Robolectric shadow makes the pull fail before
		// any request; the saved NetworkInfo is put back afterwards.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		pull(list);
		waitFor("the offline toast", () -> "无法连接到网络,请检查网络配置".equals(toast()));

		shadowOf(cm).setActiveNetworkInfo(net);
		// User 105 is 友5, linked to 朋友F, and 110 is 友10, linked to 朋友K; 甲 is one minute old and 乙
		// two, so 甲 heads the refreshed list, which is cut back to one page of 20.
		WeiboService.addStatus(105, "新文甲", System.currentTimeMillis() - 60000, 0, null, null);
		WeiboService.addStatus(110, "新文乙", System.currentTimeMillis() - 120000, 0, null, null);
		pull(list);
		waitFor("the count toast", () -> "共更新到 2 条最新微博动态信息!".equals(toast()));
		assertEquals(20, rows(list));
		assertEquals("朋友F", row(list, 1, R.id.trends_name_tv));
		assertEquals("新文甲", row(list, 1, R.id.trends_info_tv));
		assertEquals("新文乙", row(list, 2, R.id.trends_info_tv));

		// A second pull counts and shows only what is new since the first.
		WeiboService.addStatus(112, "新文丙", System.currentTimeMillis() - 30000, 0, null, null);
		// User 112 is 友12 (朋友M); its post is 30 seconds old, newer than 甲, so it takes position 1
		// and 甲 moves to 2.
		pull(list);
		waitFor("the second count toast", () -> "共更新到 1 条最新微博动态信息!".equals(toast()));
		assertEquals("新文丙", row(list, 1, R.id.trends_info_tv));
		assertEquals("新文甲", row(list, 2, R.id.trends_info_tv));

		// A pull that Weibo refuses ends too: the friends are listed again and a new refresh may start.
		WeiboService.signIn(1);
		// After the refused pull, the list is expected back at 20 rows and the loading dialog,
		// shown under id 1, closed.
		pull(list);
		waitFor("the failed refresh", () -> rows(list) == 20);
		assertNull(shadowOf(trends).getDialogById(1)); // the loading dialog is gone
		trends.findViewById(R.id.trends_top_bar_refresh_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("目前正在刷新中~ ", toast());
	}

	@Test
	public void linkManListsLettersSearchesAndRefreshesFromWeibo() throws Exception {
		LinkManActivity links = threeLinkedFriends();
		XListView list = (XListView) links.findViewById(R.id.all_linkman_listview);
		// The search field's hint carries the contact count.
		assertEquals(" 共 3 位联系人", ((TextView) links.findViewById(R.id.linkman_info_edit)).getHint().toString());
		// Data rows start at position 3, after the list's headers, and are ordered by pinyin sort
		// key: 李四 (L), 王五 (W), 张三 (Z).
		assertEquals("李四", row(list, 3, R.id.all_name_tv));
		assertEquals("L", row(list, 3, R.id.link_alpha));
		assertEquals("王五", row(list, 4, R.id.all_name_tv));
		// Position 5 is 张三, whose Weibo user 2 was added with 北京 and 程序员.
		assertEquals("北京", row(list, 5, R.id.item_location_tex));
		assertEquals("程序员", row(list, 5, R.id.item_describe_tex));

		// The letter bar: touching Z shows Z over the list.
		MyLetterListView bar = (MyLetterListView) links.findViewById(R.id.my_linkman_LetterListView);
		// y is the middle of the last of 27 equal bands of the bar's height (26.5 / 27), the band
		// the test expects to be Z; the popup letter is a window view, so it is looked up through
		// WindowManagerGlobal.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 26.5f / 27, 0));
		assertTrue(WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(
				v -> v instanceof TextView && v.getVisibility() == View.VISIBLE && "Z".equals(((TextView) v).getText().toString())));

		// Search as you type: "ls" picks lisi; a name that matches nobody empties the list; the clear button brings all back.
		TextView search = (TextView) links.findViewById(R.id.linkman_info_edit);
		// "ls" matches the initials of li si, so one row remains, still at position 3.
		search.setText("ls");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(list));
		assertEquals("李四", row(list, 3, R.id.all_name_tv));
		// "xq" matches none of the three names, leaving no data rows.
		search.setText("xq");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(list));
		links.findViewById(R.id.linkman_edit_del).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows(list));

		// Pull to refresh brings 张三's latest post from Weibo into the store.
		WeiboService.addStatus(2, "刚发的一条", System.currentTimeMillis(), 0, null, null);
		// Idling the main looper 2 seconds ahead also runs any work the refresh posted with a
		// delay.
		pull(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		DataHelper db = new DataHelper(app);
		// The stored user 2 keeps the id of its latest status in sid, so the refreshed post is
		// found by looking that id up.
		assertEquals("刚发的一条", db.getStatusBysid(String.valueOf(db.getUserByUid("2").getSid())).getText());
		assertEquals(3, rows(list));

		// A tap opens the friend's Weibo list.
		list.performItemClick(null, 5, 5);
		Intent open = shadowOf(links).getNextStartedActivity();
		assertEquals(FriendsHPWeiboListActivity.class.getName(), open.getComponent().getClassName());
		LinkMan man = (LinkMan) open.getSerializableExtra("linkMan");
		assertEquals("张三", man.getRelation().getContact_name());
		assertEquals("刚发的一条", man.getStatus().getText());
	}

	@Test
	public void linkManLongPressDeletesMergesCallsAndTexts() throws Exception {
		LinkManActivity links = threeLinkedFriends();
		ListView list = (ListView) links.findViewById(R.id.all_linkman_listview);

		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3)); // no click follows
		// 李四 has two numbers: the call asks which.
		longPress(list, 3, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:13800000003", shadowOf(links).getNextStartedActivity().getDataString());
		// 王五 has one number, so texting starts the SMS intent without asking.
		longPress(list, 4, 3);
		Intent sms = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000004", sms.getDataString());

		// Merging 张三 writes his Weibo name, 张三在微博, into the phone contact as a nickname, read back
		// here from the Data table.
		longPress(list, 5, 1);
		waitFor("the merge", () -> "合并成功！".equals(toast()));
		Cursor nick = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Nickname.NAME },
				Data.MIMETYPE + "=? AND " + Data.DISPLAY_NAME + "=?", new String[] { Nickname.CONTENT_ITEM_TYPE, "张三" }, null);
		assertTrue(nick.moveToFirst());
		assertEquals("张三在微博", nick.getString(0));
		nick.close();

		// Deleting 王五 removes his relation, leaving 2, and 张三 moves up to position 4.
		longPress(list, 4, 0);
		assertEquals("删除故事源成功！", toast());
		assertEquals(2, rows(list));
		assertEquals("张三", row(list, 4, R.id.all_name_tv));
		assertEquals(2, new DataHelper(app).getRelCount());
	}

	/** 我 (1) follows 张三, 李四 and 王五, each linked to the phone contact of that name. */
	private LinkManActivity threeLinkedFriends() throws Exception {
		weiboUser(1, "我", "", "m", "上海", "");
		WeiboService.addUser(2, "张三在微博", "三哥", "m", "北京", "程序员", "", "");
		weiboUser(3, "李四李四", "", "f", "广州", "");
		weiboUser(4, "王五在此", "", "m", "杭州", "");
		// Each friend gets one post a day old, so every linked contact has a status to show.
		for (long uid = 2; uid <= 4; uid++) {
			WeiboService.follow(1, uid);
			WeiboService.addStatus(uid, "第一条" + uid, System.currentTimeMillis() - 86400000L, 0, null, null);
		}
		signIn(1);
		contact("张三", "13800000001");
		// 李四 is given two numbers so that calling him must ask which one.
		contact("李四", "13800000002", "13800000003");
		contact("王五", "13800000004");
		link(app, "张三", 2);
		link(app, "李四", 3);
		link(app, "王五", 4);
		// The activity is built only after all data is in place, and the helper waits for its 3
		// rows before returning.
		LinkManActivity links = Robolectric.buildActivity(LinkManActivity.class).setup().get();
		ListView list = (ListView) links.findViewById(R.id.all_linkman_listview);
		waitFor("the linked contacts", () -> rows(list) == 3);
		return links;
	}

	/**
	 * Links a phone contact to a followed Weibo user as the manual link screen saves it
	 * (HandReleActivity.addRelUserInfo): status, user with its sid, relation with status 1.
	 */
	static void link(Context app, String name, long uid) {
		// The first contact found under that name is used; the lookup fails when none matches.
		ContactsPerson p = ContactsPersonUtils.getAllContactsInfo(app, name).get(0);
		User user = Sina.parseUsers(String.valueOf(uid), app);
		Status status = user.getStatus();
		DataHelper db = new DataHelper(app);
		// The status is saved before the user and its id becomes the user's sid, so the user row
		// points at its latest post, as the linkman test reads back.
		db.saveWeiboStatus(status);
		user.setSid(status.getId());
		db.saveWeiboUser(user);
		Date now = new Date();
		// The relation stores the contact's id, name, phone and sort key with the uid; all three
		// dates are the same moment.
		db.saveRelation(new Relation(p.getId(), p.getName(), p.getPhone(), p.getSort_key(), uid, 1, now, now, now, 0, 1, 0, 0, 0));
		db.Close();
	}

	/** The rows of the list's own adapter, or -1 before it has one. */
	static int rows(ListView list) {
		// The cast assumes the XListView wrapped its adapter for header and footer views; the
		// wrapped count leaves those out, so an empty list gives 0.
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static String row(ListView list, int position, int id) {
		// The position counts header views, as the list's own adapter does; a null convertView
		// makes a fresh row, whose text under id is read.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	static void longPress(ListView list, int position, int menuItem) {
		// The long-click listener is called directly instead of through a touch; the chosen item
		// is clicked in the newest AlertDialog, and idling runs the work the choice posts before
		// the test checks.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pull(XListView list) {
		// One 200-pixel downward drag, from y 10 to 210, sent as down, move and up events at the
		// same instant.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 210, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 210, 0));
	}

	static void loadMore(XListView list) {
		// The footer view is the last item of the header-wrapped adapter; clicking its content
		// asks for the next page.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
	}
}
