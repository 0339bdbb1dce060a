/*
 * Covers the first-launch guide and the tab host for a signed-in account 1 that follows two users,
 * one of whom matches a phone contact by name. The guide is paged to its end and leaves for the
 * tab host. The tab host is then checked for the services it starts, each tab's icon, the
 * new-recommendations dot and the two-press exit.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.service.PhoneListenService;
import com.lanvania.contact.service.RecommendService;
import com.lanvania.contact.service.TimerDownloadService;
import com.lanvania.contact.utils.SharedPreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.WeiboService;

/** First-launch guide, the tab host. */
public class TabJobsTest extends JobTestBase {

	@Test
	public void guidePagesThroughToTheTabs() {
		signInWithFollows();
		GuideViewActivity guide = Robolectric.buildActivity(GuideViewActivity.class).setup().get();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.viewGroup);

		// Four pages, with one dot for each.
		assertEquals(4, pages.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertEquals(Color.WHITE, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		// Moving to a page turns its dot white and the dot before it gray.
		for (int page = 1; page < 4; page++) {
			pages.setCurrentItem(page);
			assertEquals(Color.WHITE, ((TextView) dots.getChildAt(page)).getCurrentTextColor());
			assertEquals(Color.GRAY, ((TextView) dots.getChildAt(page - 1)).getCurrentTextColor());
		}
		// The go button lives in the last page's view inside the pager, so it is looked up there.
		pages.findViewById(R.id.first_go_btn).performClick();

		assertTrue(guide.isFinishing());
		TabHostActivity tabs = follow(guide, TabHostActivity.class);
		// The tab host opens on the trends tab.
		assertEquals(TabHostActivity.TAB_TRENDS, tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void tabsSwitchStartServicesShowRedDotAndExitOnSecondBack() throws Exception {
		signInWithFollows();
		contact("张三丰", "13800000001");
		contact("李四", "13800000002");
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		ImageView trends = (ImageView) tabs.findViewById(R.id.radio_often_btn);
		ImageView links = (ImageView) tabs.findViewById(R.id.radio_linkman_btn);
		ImageView myself = (ImageView) tabs.findViewById(R.id.radio_myself_btn);
		View redDot = tabs.findViewById(R.id.red_dot_img);

		List<String> started = new ArrayList<String>();
		// Collects every service started while the tab host was created.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.contains(PhoneListenService.class.getName()));
		assertTrue(started.contains(TimerDownloadService.class.getName()));
		assertTrue(started.contains(RecommendService.class.getName()));

		myself.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TabHostActivity.TAB_MYSELF, tabs.getTabHost().getCurrentTabTag());
		// The selected tab shows its _2 icon and the others their _1 icon.
		assertIcons(new int[] { R.drawable.bottomicon1_1, R.drawable.bottomicon2_1, R.drawable.bottomicon4_2 }, trends, links, myself);

		// A run with nothing new leaves the dot hidden.
		app.sendBroadcast(new Intent("com.lanvania.contact.view.TabHostActivity").putExtra("isHaveNew", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, redDot.getVisibility());
		// The recommendation run finds 张三丰 among the follows and tells the tabs.
		runStartedService(RecommendService.class);
		// The dot and its stored flag are both set by that run's broadcast.
		waitFor("the red dot", () -> redDot.getVisibility() == View.VISIBLE);
		assertTrue(SharedPreUtils.getBooleanSharePre(app, "isNewVisible", "isV"));

		links.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TabHostActivity.TAB_LINKMAN, tabs.getTabHost().getCurrentTabTag());
		// Opening the contacts tab hides the dot again.
		assertEquals(View.GONE, redDot.getVisibility());
		assertIcons(new int[] { R.drawable.bottomicon1_1, R.drawable.bottomicon2_2, R.drawable.bottomicon4_1 }, trends, links, myself);

		trends.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TabHostActivity.TAB_TRENDS, tabs.getTabHost().getCurrentTabTag());
		assertIcons(new int[] { R.drawable.bottomicon1_2, R.drawable.bottomicon2_1, R.drawable.bottomicon4_1 }, trends, links, myself);

		// The first back press only shows a toast; the second finishes the host.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(tabs.isFinishing());
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tabs.isFinishing());
	}

	private void signInWithFollows() {
		weiboUser(1, "我自己", "", "m", "上海", "");
		weiboUser(2, "张三丰", "", "m", "武当", "太极");
		weiboUser(3, "王五", "", "f", "北京", "");
		// Only 张三丰 gets a post, and in the tabs test only it has a matching contact.
		WeiboService.follow(1, 2);
		WeiboService.follow(1, 3);
		WeiboService.addStatus(2, "今天练拳", System.currentTimeMillis(), 0, null, null);
		signIn(1);
	}

	private static void assertIcons(int[] expected, ImageView... views) {
		for (int i = 0; i < views.length; i++) {
			// Compares the resource id each drawable was created from, pairing expected[i] with
			// views[i].
			assertEquals(expected[i], shadowOf(views[i].getDrawable()).getCreatedFromResId());
		}
	}
}
