package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.service.RecommendService;
import com.lanvania.contact.service.SearchService;
import com.lanvania.contact.sqlite.DataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.WeiboService;

/** Recommended friends, a contact's profile, search pairs. */
public class RecommendScreensTest extends JobTestBase {

	/** Account 1 signed in, following 李雷 (41), xm with remark 王小明 (42) and hmm with remark 梅梅 (43), all with posts. */
	private void follows() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(41, "李雷", "", "北京", "我是李雷");
		followed(42, "xm", "王小明", "杭州", "程序员");
		followed(43, "hmm", "梅梅", "广州", "");
		// 李雷 matches a follow by exact name, 王小明 equals the remark of xm, and 韩梅梅 only contains
		// the remark 梅梅, which gives the partial-match reason; the two phones and two emails of 李雷
		// feed the profile test.
		contact("李雷", "13800000001", "13800000002", "lilei@example.com", "lei@example.com");
		contact("王小明", "13800000003");
		contact("韩梅梅", "13800000004");
	}

	private void followed(long id, String name, String remark, String location, String description) {
		weiboUser(id, name, remark, "m", location, description);
		WeiboService.follow(1, id);
		WeiboService.addStatus(id, "post of " + name, System.currentTimeMillis(), 0, null, null);
	}

	/** The matching the tab host starts, run to its end. */
	private void recommend() {
		// Start id 1 runs the service as the tab host would; its end is signalled by a broadcast,
		// so the wait is for the first recorded broadcast.
		Robolectric.buildService(RecommendService.class).create().startCommand(0, 1);
		waitFor("the matching", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
	}

	/** "contact|Weibo name|reason" of each row, laid out as the phone would. */
	private static List<String> rows(ListView list) {
		// Lays the adapter's items out as child views so the rows can be read from them.
		shadowOf(list).populateItems();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each entry reads contact name, Weibo screen name and match reason, e.g.
			// 李雷|李雷|(姓名完全相同).
			l.add(text(row, R.id.rli_person_name_tv) + "|" + text(row, R.id.rli_weibo_name_Tex) + "|"
					+ text(row, R.id.rli_match_condition_Tex));
		}
		return l;
	}

	/**
	 * Searches only the laid-out children, so rows must have run first; a missing contact fails
	 * the test rather than returning -1.
	 */
	private static int indexOf(ListView list, String contact) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.rli_person_name_tv).equals(contact)) {
				return i;
			}
		}
		throw new AssertionError(contact + " not listed");
	}

	private RecommendFriendsActivity recommendedFriends() {
		RecommendFriendsActivity screen = Robolectric.buildActivity(RecommendFriendsActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.recommend_friends_lv);
		// The adapter is set once the screen has loaded the stored recommendations, so rows are
		// read only after it appears.
		waitFor("the list", () -> list.getAdapter() != null);
		return screen;
	}

	@Test
	public void recommendedFriendsListsReasonsAddsAndClears() throws Exception {
		follows();
		recommend();
		RecommendFriendsActivity screen = recommendedFriends();
		ListView list = screen.findViewById(R.id.recommend_friends_lv);
		List<String> rows = rows(list);
		// Rows are sorted before comparing, so the check does not depend on the order the screen
		// uses.
		rows.sort(null);
		assertEquals("[李雷|李雷|(姓名完全相同), 王小明|xm|(备注名完全相同), 韩梅梅|hmm|(备注名部份相同)]", rows.toString());

		list.getChildAt(indexOf(list, "李雷")).findViewById(R.id.rli_add_btn).performClick();
		waitFor("the toast", () -> "添加成功!".equals(toast()));
		// Lays the rows out again so the clicked row reflects its added state.
		rows(list);
		View added = list.getChildAt(indexOf(list, "李雷"));
		assertEquals(View.VISIBLE, added.findViewById(R.id.rli_add_yet_btn).getVisibility());
		assertEquals(View.GONE, added.findViewById(R.id.rli_add_btn).getVisibility());
		DataHelper db = new DataHelper(app);
		// Adding stores a relation for account 1: one after adding 李雷.
		assertEquals(1, db.getRelCount(1));

		screen.findViewById(R.id.recommend_top_bar_clear_btn).performClick();
		// Clearing asks for confirmation, and only the positive button clears.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the cleared list", () -> list.getAdapter().getCount() == 0);
		// Clearing empties the stored recommendations but keeps the relation made by adding.
		assertTrue(db.getRecommendInfo().isEmpty());
		assertEquals(1, db.getRelCount(1)); // the added friend stays linked
	}

	@Test
	public void profileShowsPhonesEmailAndWeiboUser() throws Exception {
		follows();
		recommend();
		RecommendFriendsActivity screen = recommendedFriends();
		ListView list = screen.findViewById(R.id.recommend_friends_lv);
		rows(list);
		int i = indexOf(list, "李雷");
		list.performItemClick(list.getChildAt(i), i, i);

		TempProfileActivity profile = follow(screen, TempProfileActivity.class);
		waitFor("the contact", () -> text(profile, R.id.tp_person_name_tx).equals("李雷"));
		// Both phone numbers are shown on separate lines, but only the first of the two emails.
		assertEquals("13800000001\n13800000002", text(profile, R.id.tp_person_tel_tex));
		assertEquals("lilei@example.com", text(profile, R.id.tp_person_email_tex));
		// The Weibo screen name appears with an @ prefix, followed by the user's location and
		// description.
		assertEquals("@李雷", text(profile, R.id.tp_uname_tx));
		assertEquals("北京", text(profile, R.id.tp_user_location_tex));
		assertEquals("我是李雷", text(profile, R.id.tp_user_describe_tex));
	}

	@Test
	public void searchPairsPageByPageAndOpensProfile() throws Exception {
		follows();
		followed(44, "周", "", "上海", ""); // screen name under 2 characters: 周杰 is not paired
		contact("周杰", "13800000005");
		// The filler follows match no contact and only lengthen the follow list the search goes
		// through.
		for (int i = 0; i < 48; i++) { // 51 follows: two pages of 50
			weiboUser(100 + i, "filler" + i, "", "m", "", "");
			WeiboService.follow(1, 100 + i);
		}
		SearchFriendsActivity screen = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
		// The top bar shows the loading text from creation until the search run ends and the
		// screen title replaces it.
		assertEquals("正在加载中...", text(screen, R.id.search_top_bar_tex));
		// The search only runs once the service the screen started is run here.
		runStartedService(SearchService.class);
		waitFor("the end of the search", () -> text(screen, R.id.search_top_bar_tex).equals("搜寻好友"));

		ListView list = screen.findViewById(R.id.search_friends_lv);
		List<String> rows = rows(list);
		rows.sort(null);
		assertEquals("[李雷|李雷|(姓名完全相同), 王小明|xm|(备注名完全相同), 韩梅梅|hmm|(备注名部份相同)]", rows.toString());
		int i = indexOf(list, "王小明");
		list.performItemClick(list.getChildAt(i), i, i);
		TempProfileActivity profile = follow(screen, TempProfileActivity.class);
		waitFor("the contact", () -> text(profile, R.id.tp_person_name_tx).equals("王小明"));
		assertEquals("@xm", text(profile, R.id.tp_uname_tx));
	}

	/** Runs job while Weibo is held, until service's worker waits on it; then lets the worker finish. */
	public static void heldBack(String service, Runnable job) throws InterruptedException {
		Thread worker = null;
		// Holding WeiboService's class monitor blocks any thread that tries to take it, so the
		// worker stops at its first such call while job finishes.
		synchronized (WeiboService.class) {
			job.run();
			while (worker == null) {
				// Spins until some thread is blocked with a WeiboService frame on top and the
				// service's class name in its stack; if job never starts such a thread, this loop
				// does not end.
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					StackTraceElement[] st = t.getValue();
					if (t.getKey().getState() == Thread.State.BLOCKED && st.length > 0
							&& st[0].getClassName().equals(WeiboService.class.getName()) && Arrays.toString(st).contains(service)) {
						worker = t.getKey();
					}
				}
			}
		}
		// Leaving the block releases the worker; the join gives it up to ten seconds to finish.
		worker.join(10000);
	}

	/**
	 * Counts isEnd broadcasts recorded since the test began, so the count only grows across runs
	 * within one test.
	 */
	private int ends() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += i.getBooleanExtra("isEnd", false) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void searchStopsOnCommandAndEndsWhenOfflineOrARequestFails() throws Exception {
		follows();
		heldBack(SearchService.class.getName(), () -> {
			Robolectric.buildService(SearchService.class).create().startCommand(0, 1);
			// Stop command 0 is broadcast and the main looper idled while the worker is still
			// blocked, so the service takes the stop before its first page comes back.
			app.sendBroadcast(new Intent(SearchService.class.getName()).putExtra("cmd", 0));
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertEquals(0, new DataHelper(app).getRecommendCount()); // the page after the stop is not paired

		WeiboService.signIn(1); // a new token: the kept one is refused
		SearchService failed = Robolectric.buildService(SearchService.class).create().startCommand(0, 1).get();
		// A refused request ends the run: one isEnd broadcast, and the service stops itself.
		waitFor("the end after the error", () -> ends() == 1 && shadowOf(failed).isStoppedBySelf());

		// With no active network the next run ends as well, raising the count to two.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(SearchService.class).create().startCommand(0, 1);
		waitFor("the end when offline", () -> ends() == 2);
	}
}
