/*
 * Checks the matching that pairs phone contacts with the signed-in account's Weibo follows and
 * saves each pair with the number of the rule that matched. Follows and posts are set up on
 * WeiboService and contacts in the phone. RecommendService is then run, either through
 * TabHostActivity or directly. Results are read back from DataHelper as sorted "contact→screen
 * name(rule)" strings, together with analytics events from the log and the service's broadcast.
 * Matching needs a signed-in account, so each test signs in first.
 */
package com.lanvania.contact.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.site.Sina;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.view.RecommendScreensTest;
import com.lanvania.contact.view.TabHostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.WeiboService;

/** Recommendation matching, and the matching rules it rests on. */
public class RecommendJobsTest extends JobTestBase {

	/** A follow of account 1, with a latest post when post is not null. */
	private void followed(long id, String name, String remark, String post) {
		// Every follow gets the same gender and location, so only names, remarks and posts decide
		// a match.
		weiboUser(id, name, remark, "f", "北京", "");
		WeiboService.follow(1, id);
		if (post != null) {
			// The post is stamped now; a follow without a post still exists but is never saved by
			// the matching.
			WeiboService.addStatus(id, post, System.currentTimeMillis(), 0, null, null);
		}
	}

	/** "contact name → screen name (rule)" for every saved recommendation. */
	private List<String> recommended() {
		List<String> l = new ArrayList<String>();
		for (LinkMan m : new DataHelper(app).getRecommendInfo()) {
			l.add(m.getRelation().getContact_name() + "→" + m.getUser().getScreen_name() + "(" + m.getRelation().getMarch_condition() + ")");
		}
		// Sorted so the assertions do not depend on the order in which DataHelper returns rows.
		Collections.sort(l);
		return l;
	}

	private static List<String> events() {
		List<String> l = new ArrayList<String>();
		// Only analytics log lines that begin with onEvent count, so other logging under the tag
		// cannot change the expected total of five.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.startsWith("onEvent")) {
				l.add(item.msg);
			}
		}
		return l;
	}

	@Test
	public void tabsStartMatchingThatSavesRulesThreeToSixAndShowsRedDot() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(11, "xiaoming88", "王小明", "早上好");
		followed(12, "李雷", "", "今天下雨");
		followed(13, "hmm2000", "梅梅", "周末愉快");
		followed(14, "赵六", "", null); // no latest post: not saved
		followed(15, "周", "", "一个字"); // screen name under 2 characters
		// The fillers have no post and no matching contact. With them there are 52 follows in all,
		// the Following_num the analytics report, so follow 16 is reached only by paging past the
		// first page.
		for (int i = 0; i < 46; i++) {
			followed(100 + i, "filler" + i, "", null);
		}
		followed(16, "张伟Weibo", "", "第二页"); // the 51st follow, on the second page
		contact("王小明", "13800000001");
		contact("李雷", "13800000002");
		contact("李", "13800000003"); // name under 2 characters, else it would take 李雷
		contact("韩梅梅", "13800000004");
		contact("赵六", "13800000005");
		contact("周杰", "13800000006");
		contact("张伟", "13800000007");

		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		runStartedService(RecommendService.class);
		// waitFor polls until the red dot is visible and exactly five events are logged; the store
		// is read only after both hold.
		waitFor("the red dot and the analytics", () -> tabs.findViewById(R.id.red_dot_img).getVisibility() == View.VISIBLE
				&& events().size() == 5);

		// Each pair shows one rule. 王小明 equals the remark (3), and 李雷 equals the screen name (4).
		// 梅梅 lies inside 韩梅梅 (5), and 张伟 lies inside 张伟Weibo (6). 赵六, 周 and 李 give no pair, which
		// leaves 7 contacts and 4 saved pairs, as the events report.
		assertEquals("[张伟→张伟Weibo(6), 李雷→李雷(4), 王小明→xiaoming88(3), 韩梅梅→hmm2000(5)]", recommended().toString());
		DataHelper db = new DataHelper(app);
		// The pair found on the later page keeps its latest post: the saved user's sid leads to
		// the status 第二页.
		assertEquals("第二页", db.getStatusBysid(String.valueOf(db.getUserByUid("16").getSid())).getText());
		// The run also leaves isNewVisible true.
		assertTrue(SharedPreUtils.getBooleanSharePre(app, "isNewVisible", "isV"));
		assertEquals("[onEvent Contacts_num {comtactsNumMap=7}, onEvent Following_num {weiboUserNumMap=52}, "
				+ "onEvent Friends_suggest_num {recommendAddMap=0}, onEvent Friends_mannul_num {mannulAddMap=0}, "
				+ "onEvent Friends_related_num {recommendNumMap=4}]", events().toString());
	}

	/** Runs the matching once more, as the tab host starts it, and returns its broadcast. */
	private Intent match() {
		// The broadcast count taken before the start marks where this run's broadcast lands, so
		// the first intent after it is returned even when earlier runs have broadcast too.
		int before = shadowOf(app).getBroadcastIntents().size();
		// Flags 0 and start id 1.
		Robolectric.buildService(RecommendService.class).create().startCommand(0, 1);
		waitFor("the matching", () -> shadowOf(app).getBroadcastIntents().size() > before);
		return shadowOf(app).getBroadcastIntents().get(before);
	}

	@Test
	public void firstRuleWinsAndEachSideIsLinkedOnce() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(21, "刘洋", "刘洋", "甲"); // remark and screen name both exact: rule 3, not 4
		followed(22, "刘洋2", "", "乙"); // rule 6 for 刘洋, who is taken already
		followed(23, "cc", "陈晨同学", "丙"); // the contact's name inside the remark: rule 5
		contact("刘洋", "13900000001");
		contact("刘洋洋", "13900000002"); // rule 5 with 21, who is taken already
		contact("陈晨", "13900000003");

		// isHaveNew is true because this run saved at least one new pair.
		assertTrue(match().getBooleanExtra("isHaveNew", false));
		// Follow 21 takes 刘洋 by rule 3. So 22 (rule 6) and 刘洋洋 (rule 5 with 21) each find one side
		// already used and are dropped. Follow 23 takes 陈晨 because 陈晨同学 contains the name.
		assertEquals("[刘洋→刘洋(3), 陈晨→cc(5)]", recommended().toString());
	}

	@Test
	public void linkedPairsAreSkippedSoASecondRunHasNothingNew() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(21, "刘洋", "", "甲");
		followed(22, "陈晨", "", "乙");
		followed(23, "刘洋洋", "", null); // matches 刘洋, who is linked, and has no post: never saved
		contact("刘洋", "13900000001");
		contact("陈晨", "13900000002");
		assertTrue(match().getBooleanExtra("isHaveNew", false));

		// The second run finds both pairs already linked. Its broadcast carries the
		// TabHostActivity name as action and isHaveNew false, and the count stays at 2.
		Intent again = match();
		assertEquals("com.lanvania.contact.view.TabHostActivity", again.getAction());
		assertFalse(again.getBooleanExtra("isHaveNew", true));
		assertEquals(2, new DataHelper(app).getRecommendCount());
	}

	@Test
	public void stopCommandOrAFailedRequestEndsTheRun() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(21, "刘洋", "", "甲");
		contact("刘洋", "13900000001");
		// Inside heldBack the run is started and at once sent a broadcast with cmd 0 under the
		// service's class name; once the main looper is idled, nothing has been saved.
		RecommendScreensTest.heldBack(RecommendService.class.getName(), () -> {
			Robolectric.buildService(RecommendService.class).create().startCommand(0, 1);
			app.sendBroadcast(new Intent(RecommendService.class.getName()).putExtra("cmd", 0));
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertEquals(0, new DataHelper(app).getRecommendCount());

		WeiboService.signIn(1); // a new token: the kept one is refused
		// With the kept token refused, the request fails and the service must stop itself, which
		// waitFor polls for.
		RecommendService failed = Robolectric.buildService(RecommendService.class).create().startCommand(0, 1).get();
		waitFor("the run to stop", () -> shadowOf(failed).isStoppedBySelf());
	}

	@Test
	public void sinaWrappersReturnTheirAnswers() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		followed(21, "刘洋", "", "甲");
		// A second post for 21, one second newer than 甲, so the two posts have a fixed order for
		// paging.
		WeiboService.addStatus(21, "乙", System.currentTimeMillis() + 1000, 0, null, null);
		WeiboService.follow(21, 1);
		// Sina is constructed before its static wrappers are called.
		new Sina(app);
		assertEquals("1", Sina.getSiteUid(app));
		assertTrue(Sina.getFriends(1, 1, app).contains("\"id\":21"));
		assertEquals(21, Sina.parseFriends("1", app, false).get(0).getId());
		// At one post a page, page 2 skips the newest post, 乙, and returns 甲.
		assertEquals("甲", Sina.getStatuses("21", app, 2, 1).get(0).getText()); // page 2 of one a page
	}
}
