/*
 * Tests linking phone contacts to Weibo follows in several places. These are the two-page picker
 * opened from the contacts tab, the manual screen HandReleActivity with its two lists, letter bars
 * and confirm popup, early typing and refused tokens on both screens, and the contacts tab's
 * letter bar after a link is deleted. Each test first calls follows to sign account 1 in with its
 * follows, then adds phone contacts and may store relations directly through relation. Results are
 * read on screen and from DataHelper. The private helpers find a pager page, build and tap rows,
 * confirm alert dialogs and send letter-bar touches.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.MyLetterListView;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.ContactsPersonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.WeiboService;

/** Add a link on two pages, manual link. */
public class LinkingTest extends JobTestBase {

	@Test
	public void addLinkPicksContactThenWeiboUserAndRefusesLinkedUser() throws Exception {
		follows(new long[] { 2, 3, 4 }, "三哥", "李四", "王小五");
		contact("张三", "13800000001");
		contact("李四", "13900000002");
		contact("王五", "13700000003");
		// A pending recommendation for Weibo user 3 means that user can't be linked to another
		// contact.
		relation("李四", 3, 0);
		ActivityController<LinkManActivity> c = Robolectric.buildActivity(LinkManActivity.class).setup();
		LinkManActivity links = c.get();
		// With no links yet, the contacts tab shows its empty panel instead of the list.
		waitFor("the no-links panel", () -> links.findViewById(R.id.link_center_rel).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, links.findViewById(R.id.all_linkman_listview).getVisibility());
		links.findViewById(R.id.linkman_top_bar_add_btn).performClick();
		AddPersonWeiboUserVPActivity add = follow(links, AddPersonWeiboUserVPActivity.class);
		ViewPager pages = (ViewPager) add.findViewById(R.id.viewpagerLayout);
		ListView people = (ListView) add.findViewById(R.id.add_person_lv);
		ListView weibo = (ListView) add.findViewById(R.id.weibo_user_lv);
		EditText peopleSearch = (EditText) page(pages, R.id.add_person_lv).findViewById(R.id.linkman_info_edit);
		EditText weiboSearch = (EditText) page(pages, R.id.weibo_user_lv).findViewById(R.id.linkman_info_edit);
		// Each list has a header row plus three entries, 4 in all. The hints count only the
		// entries.
		waitFor("both lists", () -> people.getCount() == 4 && weibo.getCount() == 4);
		assertEquals(" 通讯录共3位", peopleSearch.getHint().toString());
		assertEquals("新浪微博关注共 3", weiboSearch.getHint().toString());
		assertFalse(people.getAdapter().isEnabled(0) || weibo.getAdapter().isEnabled(0)); // the header rows take no taps

		// "zs" leaves one contact. Tapping it moves the pager to the Weibo page and names the
		// contact in its title.
		peopleSearch.setText("zs");
		assertEquals(2, people.getCount());
		tap(people, 1);
		shadowOf(add.getMainLooper()).idle();
		assertEquals(1, pages.getCurrentItem());
		assertEquals("选择'张三'的微博", text(add, R.id.weibo_user_top_bar_tex));
		weiboSearch.setText("sg");
		assertEquals("三哥", text(row(weibo, 1), R.id.weibo_user_name_tv));
		// Confirming the dialog stores the link and returns the pager to page 0.
		confirm(weibo, 1, "确定要添加 三哥？");
		waitFor("added", () -> "添加成功！".equals(toast()));
		assertEquals(0, pages.getCurrentItem());
		// The stored relation carries the contact's name and first number and Weibo uid 2.
		List<Relation> linked = new DataHelper(app).getRelList("1", "");
		assertEquals(1, linked.size());
		assertEquals("张三", linked.get(0).getContact_name());
		assertEquals(2, linked.get(0).getSite_uid());
		assertEquals("13800000001", linked.get(0).getContact_phone_num());
		// The filter now matches nothing, so only the header row remains.
		peopleSearch.setText("zs"); // the linked contact is not found again
		assertEquals(1, people.getCount());

		// 李四 on Weibo is already recommended for the contact 李四: picking it for 王五 is refused.
		peopleSearch.setText("ww");
		tap(people, 1);
		weiboSearch.setText("ls");
		confirm(weibo, 1, "确定要添加 李四？");
		waitFor("refusal", () -> "这个用户已经关联过！".equals(toast()));
		assertEquals(1, new DataHelper(app).getRelList("1", "").size());

		// The refresh button lists the follows again, less the one linked now.
		add.findViewById(R.id.weibo_user_top_bar_rf_btn).performClick();
		Thread.sleep(300); // the fetch ends on its pool thread before the main thread runs again
		// Of the three follows, uid 2 is now linked, so the hint counts 2 and the list holds the
		// header plus two rows.
		waitFor("the refreshed follows", () -> "新浪微博关注共 2".equals(weiboSearch.getHint().toString()));
		assertEquals(3, weibo.getCount());
		WeiboService.signIn(1); // a newer sign-in: Weibo refuses the next refresh, which says so and keeps the list
		add.findViewById(R.id.weibo_user_top_bar_rf_btn).performClick();
		// The refusal toast shows the error text from Weibo, and the hint and rows stay as they
		// were.
		waitFor("the refusal", () -> "invalid_access_token".equals(toast()));
		assertEquals("新浪微博关注共 2", weiboSearch.getHint().toString());
		assertEquals(3, weibo.getCount());

		// Back on the contacts tab the link is listed; the page opened again offers each contact once, 张三 no more.
		c.pause().resume();
		waitFor("the list", () -> links.findViewById(R.id.all_linkman_listview).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, links.findViewById(R.id.link_center_rel).getVisibility());
		AddPersonWeiboUserVPActivity again = Robolectric.buildActivity(AddPersonWeiboUserVPActivity.class).setup().get();
		ListView people2 = (ListView) again.findViewById(R.id.add_person_lv);
		// The new picker lists header plus two contacts: the linked contact is left out, the other
		// two appear once each.
		waitFor("the contacts", () -> people2.getCount() == 3);
		EditText search2 = (EditText) page((ViewPager) again.findViewById(R.id.viewpagerLayout), R.id.add_person_lv)
				.findViewById(R.id.linkman_info_edit);
		search2.setText("zs");
		assertEquals(1, people2.getCount());
		search2.setText("ww");
		assertEquals(2, people2.getCount());
	}

	@Test
	public void manualLinkWithSearchLetterBarsPopupAndRefusal() throws Exception {
		// Of the four follows, uid 13 gets a pending relation and uid 14 a link. Only the linked
		// one is left out of both lists.
		follows(new long[] { 11, 12, 13, 14 }, "安晨", "洋洋", "孙丽", "周周");
		contact("陈晨", "13600000001");
		contact("刘洋", "13600000002");
		contact("孙丽", "13600000003");
		contact("周周", "13600000004");
		relation("孙丽", 13, 0);
		relation("周周", 14, 1); // already linked: left out of both lists
		AddPersonWeiboUserVPActivity add = Robolectric.buildActivity(AddPersonWeiboUserVPActivity.class).setup().get();
		add.findViewById(R.id.add_person_top_bar_add_btn).performClick();
		HandReleActivity hand = follow(add, HandReleActivity.class);
		ListView people = (ListView) hand.findViewById(R.id.persion_listview);
		ListView weibo = (ListView) hand.findViewById(R.id.social_listview);
		// Three entries each, and the lists report five rows: the contact hint counts 3, and
		// positions 1 to 3 hold entries.
		waitFor("both lists", () -> people.getAdapter() != null && people.getCount() == 5 && weibo.getCount() == 5);
		assertEquals("通讯录共 3", ((EditText) hand.findViewById(R.id.person_info_edit)).getHint().toString());
		assertEquals("洋洋", text(row(weibo, 3), R.id.user_firend_name));

		// A touch on a letter bar shows that letter in the overlay.
		touchLetter(hand, R.id.MyLetterListView1, "L");
		assertEquals("L", hand.overlay.getText().toString());
		touchLetter(hand, R.id.MyLetterListView2, "Y");
		assertEquals("Y", hand.overlay.getText().toString());
		assertEquals(View.VISIBLE, hand.overlay.getVisibility());

		// 洋洋 picked, then the friend search changes: picking a contact pairs with no friend.
		((EditText) hand.findViewById(R.id.social_info_edit)).setText("yy");
		tap(weibo, 1);
		((EditText) hand.findViewById(R.id.social_info_edit)).setText("sl");
		((EditText) hand.findViewById(R.id.person_info_edit)).setText("ly");
		shadowOf(hand.getMainLooper()).idle();
		assertEquals(3, people.getCount());
		tap(people, 1);
		shadowOf(hand.getMainLooper()).idle();
		assertNull(shadowOf(app).getLatestPopupWindow());
		((EditText) hand.findViewById(R.id.social_info_edit)).setText("yy");
		tap(weibo, 1);
		shadowOf(hand.getMainLooper()).idle();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("刘洋", text(popup, R.id.contacts_name_popup_text));
		assertEquals("13600000002", text(popup, R.id.contacts_num_popup_text));
		assertEquals("洋洋", text(popup, R.id.weibo_popup_user_name_tex));
		popup.findViewById(R.id.popup_hand_rele_click_btn).performClick();
		waitFor("linked", () -> "关联成功！".equals(toast()));
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		Relation linked = new DataHelper(app).getRelByContactPhoneNum("13600000002");
		assertEquals("刘洋", linked.getContact_name());
		assertEquals(12, linked.getSite_uid());
		// Status 1 marks a link. The two relations listed are the earlier link and this one.
		assertEquals(1, linked.getStatus());
		assertEquals(2, new DataHelper(app).getRelList("1", "").size());

		// 孙丽 on Weibo is recommended for the contact 孙丽, so pairing it with 陈晨 is refused.
		((EditText) hand.findViewById(R.id.person_info_edit)).setText("cc");
		((EditText) hand.findViewById(R.id.social_info_edit)).setText("sl");
		shadowOf(hand.getMainLooper()).idle();
		tap(people, 1);
		tap(weibo, 1);
		shadowOf(hand.getMainLooper()).idle();
		Thread.sleep(500); // the link button ignores a second tap within 500 ms
		PopupWindow second = shadowOf(app).getLatestPopupWindow();
		assertEquals("陈晨", text(second.getContentView(), R.id.contacts_name_popup_text));
		second.getContentView().findViewById(R.id.popup_hand_rele_click_btn).performClick();
		waitFor("refusal", () -> "这个用户已经关联过！".equals(toast()));
		assertEquals(2, new DataHelper(app).getRelList("1", "").size());

		// A pull on each list reloads it from the phone and from Weibo.
		second.dismiss();
		weiboUser(15, "新朋友", "", "m", "上海", "");
		WeiboService.follow(1, 15);
		WeiboService.addStatus(15, "新朋友的微博", System.currentTimeMillis(), 0, null, null);
		contact("新人", "13600000005");
		((EditText) hand.findViewById(R.id.person_info_edit)).setText("");
		((EditText) hand.findViewById(R.id.social_info_edit)).setText("");
		// A friend picked now is dropped by the pull, so tapping a contact afterwards opens no new
		// popup.
		tap(weibo, 1); // a pick that the pull drops: picking a contact afterwards pairs with no friend
		shadowOf(hand.getMainLooper()).idle();
		TrendsAndLinkManTest.pull((XListView) people);
		waitFor("the reloaded contacts", () -> people.getCount() == 5);
		TrendsAndLinkManTest.pull((XListView) weibo);
		waitFor("the reloaded friends", () -> weibo.getCount() == 5);
		// Both new entries sort to position 3 of their lists.
		assertEquals("新人", text(row(people, 3), R.id.person_name));
		assertEquals("新朋友", text(row(weibo, 3), R.id.user_firend_name));
		tap(people, 3);
		shadowOf(hand.getMainLooper()).idle();
		assertSame(second, shadowOf(app).getLatestPopupWindow());
		// The overlay is cleared first, so an empty overlay after the touch shows that the letter
		// no longer has an entry.
		hand.overlay.setText("");
		touchLetter(hand, R.id.MyLetterListView1, "L"); // 刘洋, linked, has left the letter bar
		assertEquals("", hand.overlay.getText().toString());
		// A refused pull shows the error text and keeps the friends already shown.
		WeiboService.signIn(1); // a newer sign-in: Weibo refuses the next pull, which says so and keeps the friends
		TrendsAndLinkManTest.pull((XListView) weibo);
		waitFor("the refusal", () -> "invalid_access_token".equals(toast()));
		assertEquals(5, weibo.getCount());
		assertEquals("新朋友", text(row(weibo, 3), R.id.user_firend_name));
	}

	@Test
	public void linkScreensTakeEarlySearchAndEndLoadingWhenWeiboFails() throws Exception {
		follows(new long[] { 2 }, "三哥");
		contact("张三", "13800000001");
		WeiboService.signIn(1); // a newer sign-in: Weibo refuses the app's token
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Typing in the contact search after the background load, before the screen's own
		// onPostExecute (the serial executor runs the latch after that load).
		AddPersonWeiboUserVPActivity early = Robolectric.buildActivity(AddPersonWeiboUserVPActivity.class).create().get();
		CountDownLatch loaded = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order. Once the latch opens, the earlier
		// load has finished while its onPostExecute still waits on the main looper.
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		loaded.await();
		ViewPager pager = (ViewPager) early.findViewById(R.id.viewpagerLayout);
		// instantiateItem builds the contacts page so the search can be typed into before the
		// result is shown.
		View contacts = (View) pager.getAdapter().instantiateItem(pager, 0); // the page, not yet shown
		((EditText) contacts.findViewById(R.id.linkman_info_edit)).setText("zs");
		// The first pass runs online with a refused token, the second with no network. Both
		// screens must still remove their loading dialogs.
		for (int offline = 0; offline < 2; offline++) { // loading dialogs 1100 and 180 removed
			AddPersonWeiboUserVPActivity add = Robolectric.buildActivity(AddPersonWeiboUserVPActivity.class).setup().get();
			ListView people = (ListView) add.findViewById(R.id.add_person_lv);
			// Two rows: the header and the one contact.
			waitFor("the contacts", () -> people.getCount() == 2 && shadowOf(add).getDialogById(1100) == null);
			add.findViewById(R.id.add_person_top_bar_add_btn).performClick();
			HandReleActivity hand = follow(add, HandReleActivity.class);
			ListView handPeople = (ListView) hand.findViewById(R.id.persion_listview);
			waitFor("the contacts", () -> handPeople.getAdapter() != null && handPeople.getCount() == 3
					&& shadowOf(hand).getDialogById(180) == null);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		// The offline toast comes from the second pass; the network is then restored.
		assertEquals("无法连接到网络,请检查网络配置", toast());
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	@Test
	public void linkManLetterBarForgetsAGoneLetter() throws Exception {
		follows(new long[] { 2, 3 }, "三哥", "李四");
		contact("张三", "13800000001");
		contact("李四", "13900000002");
		TrendsAndLinkManTest.link(app, "李四", 3);
		TrendsAndLinkManTest.link(app, "张三", 2);
		ActivityController<LinkManActivity> c = Robolectric.buildActivity(LinkManActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.all_linkman_listview);
		waitFor("two links", () -> TrendsAndLinkManTest.rows(list) == 2);
		assertFalse(list.getAdapter().isEnabled(1)); // the header row takes no taps
		// Deleting the relation by the contact's id removes one of the two links; resuming reloads
		// the list.
		new DataHelper(app).delRelation(ContactsPersonUtils.getAllContactsInfo(app, "张三").get(0).getId());
		c.pause().resume();
		waitFor("one link", () -> TrendsAndLinkManTest.rows(list) == 1);
		// No entry starts with this letter any more. The test passes as long as touching it does
		// not throw.
		touchLetter(c.get(), R.id.my_linkman_LetterListView, "Z"); // no letter Z now
	}

	/** Account 1 signed in, following the given users, each with a post. */
	private void follows(long[] ids, String... names) {
		weiboUser(1, "我", "", "m", "北京", "");
		for (int i = 0; i < ids.length; i++) {
			// Gender alternates, "f" for even indexes and "m" for odd ones. Each follow gets a
			// post one minute old.
			weiboUser(ids[i], names[i], "", i % 2 == 0 ? "f" : "m", "上海", "");
			WeiboService.follow(1, ids[i]);
			WeiboService.addStatus(ids[i], names[i] + "的微博", System.currentTimeMillis() - 60000, 0, null, null);
		}
		signIn(1);
	}

	/** A stored relation: status 0 a pending recommendation (as RecommendService keeps it), 1 a link. */
	private void relation(String contactName, long uid, int status) {
		// Builds the relation from the first contact matching the name. It passes status and 1 -
		// status, so a link stores 0 in the second place and a recommendation 1.
		ContactsPerson p = ContactsPersonUtils.getAllContactsInfo(app, contactName).get(0);
		Date now = new Date();
		new DataHelper(app).saveRelation(new Relation(p.getId(), p.getName(), p.getPhone(), p.getSort_key(), uid, 1,
				now, now, now, 0, status, 0, 1 - status, 4));
	}

	private static View page(ViewPager pages, int idInside) {
		// Searches the pager's children for the page holding the id. It fails with AssertionError
		// if no laid-out page has it.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).findViewById(idInside) != null) {
				return pages.getChildAt(i);
			}
		}
		throw new AssertionError("no page holds " + idInside);
	}

	private static View row(ListView list, int position) {
		// Builds a new row view for the position, not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		// Passes the row view, position and adapter item id, as a real tap would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** Taps the Weibo user and confirms the dialog that asks. */
	private static void confirm(ListView weibo, int position, String question) {
		tap(weibo, position);
		// Idles the list's looper so the dialog is showing before its title is checked and the
		// positive button clicked.
		shadowOf(weibo.getHandler().getLooper()).idle();
		assertEquals(question, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void touchLetter(Activity hand, int barId, String letter) {
		MyLetterListView bar = (MyLetterListView) hand.findViewById(barId);
		// Aims at the middle of the letter's slot: y = (index + 0.5) × height / letter count. With
		// 27 letters and a bar 270 high, index 11 gives 11.5 × 10 = 115.
		float y = (java.util.Arrays.asList(MyLetterListView.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight()
				/ MyLetterListView.LETTERS.length;
		// A down and an up event at x = 5 on the same y.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}
}
