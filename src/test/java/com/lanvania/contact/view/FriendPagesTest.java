/*
 * Drives the friend pages under Robolectric. openWeiboList seeds WeiboService with a followed user
 * and 22 posts, links that user to a phone contact, and opens the Weibo list from the contacts
 * tab. The first two tests start from that screen: one pages, refreshes and favourites posts, the
 * other edits, calls and unlinks on the home page through DataHelper. The third test starts
 * TabHostActivity and TimerDownloadService and checks the posts and avatars the service stores.
 * The field pictured carries a post id from openWeiboList to the favourite check, so it only holds
 * a real id after openWeiboList has run.
 */
package com.lanvania.contact.view;

import static com.lanvania.contact.view.TrendsAndLinkManTest.link;
import static com.lanvania.contact.view.TrendsAndLinkManTest.loadMore;
import static com.lanvania.contact.view.TrendsAndLinkManTest.longPress;
import static com.lanvania.contact.view.TrendsAndLinkManTest.pull;
import static com.lanvania.contact.view.TrendsAndLinkManTest.row;
import static com.lanvania.contact.view.TrendsAndLinkManTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.service.TimerDownloadService;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.view.showImage.ShowImgAct;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.WeiboService;

/** A friend's Weibo list, a friend's home page, the periodic refresh. */
public class FriendPagesTest extends JobTestBase {

	/**
	 * The last id returned by addStatus in openWeiboList, which belongs to index 21: the newest
	 * post and the only one with pictures.
	 */
	private long pictured;

	/**
	 * Runs before every test, so views are already in touch mode when the clicks and long presses
	 * below reach them.
	 */
	@Before
	public void touchScreen() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void friendWeiboListShowsProfileAndPagesOfPosts() throws Exception {
		FriendsHPWeiboListActivity page = openWeiboList();
		XListView list = (XListView) page.findViewById(R.id.oneself_weibo_listview);
		// Each header value comes from the user seeded in openWeiboList: the remark is shown in
		// parentheses, and gender "m" shows the male icon.
		assertEquals("张三的故事", text(page, R.id.oneself_weibo_top_bar_tex));
		assertEquals("张三", text(page, R.id.weibo_page_friends_phone_name_tx));
		assertEquals("张三在微博", text(page, R.id.weibo_page_weibo_name_tx));
		assertEquals("(三哥)", text(page, R.id.weibo_page_remark_tx));
		assertEquals("北京", text(page, R.id.weibo_page_location_tex));
		assertEquals(View.VISIBLE, page.findViewById(R.id.weibo_page_gender_m_img).getVisibility());
		// Position 1 is a header that takes no taps, and the newest post comes first, so position
		// 2 holds index 21.
		assertEquals("第21条", row(list, 2, R.id.wbtext));
		assertEquals("张三在微博", row(list, 2, R.id.wbuser));
		assertFalse(list.getAdapter().isEnabled(1)); // the header row above the posts

		// Offline, load more stops and keeps its page; back online, it loads that page.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The first load more runs with no active network. The second runs after the network is
		// restored and must fetch the same next page, giving 20 + 2 = 22 rows. The oldest post,
		// index 0, then sits at position 23.
		loadMore(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(cm).setActiveNetworkInfo(net);
		loadMore(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(22, rows(list));
		assertEquals("第0条", row(list, 23, R.id.wbtext));
		// A pull reloads only the first page, so the count drops back from 22 to 20.
		pull(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(20, rows(list));

		// The newest post has a picture: its thumbnail opens the viewer; an older one has none.
		list.getAdapter().getView(2, null, list).findViewById(R.id.wbpicture).performClick();
		Intent img = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowImgAct.class.getName(), img.getComponent().getClassName());
		assertEquals("http://pic.example/big.jpg", img.getStringExtra("avatarImgUrl"));
		// Position 3 is the second-newest post, which has no picture. The long click is consumed,
		// and menu item 1 on it only toasts that there is nothing to show.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3));
		longPress(list, 3, 1);
		assertEquals("无图片浏览！", toast());

		// Favourite it once; the second time Weibo refuses.
		longPress(list, 2, 2);
		waitFor("the favourite", () -> "收藏成功！".equals(toast()));
		assertTrue(WeiboService.favourites().contains(pictured));
		longPress(list, 2, 2);
		waitFor("the refusal", () -> "收藏失败！".equals(toast()));

		page.findViewById(R.id.weibo_page_to_hp_btn).performClick();
		assertEquals(FriendsHPActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Weibo refuses the kept token: load more stops, and a page opened now shows its empty list.
		WeiboService.signIn(1);
		loadMore(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The last adapter position is the footer. A hidden progress bar there shows the refused
		// load has ended.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		// A second page built from the same intent loads under the refused token: it must end with
		// no rows and with loading dialog 1 removed.
		FriendsHPWeiboListActivity again = Robolectric.buildActivity(FriendsHPWeiboListActivity.class, page.getIntent()).setup().get();
		XListView empty = (XListView) again.findViewById(R.id.oneself_weibo_listview);
		waitFor("the empty list", () -> rows(empty) == 0);
		assertNull(shadowOf(again).getDialogById(1)); // the loading dialog is gone
	}

	@Test
	public void friendHomePageShowsEditsSavesCallsAndCancelsTheLink() throws Exception {
		FriendsHPWeiboListActivity page = openWeiboList();
		page.findViewById(R.id.weibo_page_to_hp_btn).performClick();
		// follow returns the activity that the click started.
		FriendsHPActivity hp = follow(page, FriendsHPActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("张三的背景", text(hp, R.id.friends_hp_top_bar_name_tex));
		assertEquals("张三在微博", text(hp, R.id.fridns_weibo_name_tx));
		assertEquals("(三哥)", text(hp, R.id.fridns_weibo_remark_tx));
		// Both numbers of the contact are shown in one field, separated by a newline.
		assertEquals("13800000001\n13800000002", text(hp, R.id.fh_phone_info_edit));
		assertEquals("程序员", text(hp, R.id.fh_describe_info_edit));
		assertEquals(View.GONE, hp.findViewById(R.id.fh_email_rel).getVisibility());
		assertEquals(View.VISIBLE, hp.findViewById(R.id.fh_gender_m_img).getVisibility());

		// Edit mode changes the title. Save writes the two typed fields to the stored user with
		// uid "2" and returns to the plain title.
		hp.findViewById(R.id.friends_hp_setting_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("编辑张三的背景", text(hp, R.id.friends_hp_top_bar_name_tex));
		((TextView) hp.findViewById(R.id.fh_email_info_edit)).setText("zs@example.com");
		((TextView) hp.findViewById(R.id.fh_company_info_edit)).setText("武当派");
		hp.findViewById(R.id.friends_hp_setting_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("编辑修改成功!", toast());
		assertEquals("张三的背景", text(hp, R.id.friends_hp_top_bar_name_tex));
		DataHelper db = new DataHelper(app);
		assertEquals("zs@example.com", db.getUserByUid("2").getEmail());
		assertEquals("武当派", db.getUserByUid("2").getCompany());

		// Two numbers: call and SMS ask which.
		hp.findViewById(R.id.call_btn).performClick();
		// With two numbers a chooser opens: item 1 dials the second number, and item 0 texts the
		// first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:13800000002", shadowOf(hp).getNextStartedActivity().getDataString());
		hp.findViewById(R.id.send_msg_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("smsto:13800000001", shadowOf(hp).getNextStartedActivity().getDataString());

		// Cancelling the link toasts, finishes the page and removes the only relation. The stored
		// user for uid "2" then reports id 0.
		hp.findViewById(R.id.hp_cancel_rele_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("成功取消关联！", toast());
		assertTrue(hp.isFinishing());
		assertEquals(0, db.getRelCount());
		assertEquals(0, db.getUserByUid("2").getId());
		// Back on the Weibo list, the home page is no longer offered.
		page.findViewById(R.id.weibo_page_to_hp_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已取消关联！", toast());
	}

	@Test
	public void tabsStartThePeriodicRefreshThatStoresLatestPostsAndAvatars() throws Exception {
		// Four bytes are written so that a stored copy of length 4 proves the avatar was fetched.
		File avatar = File.createTempFile("avatar", ".jpg");
		Files.write(avatar.toPath(), new byte[] { 1, 2, 3, 4 });
		weiboUser(1, "我", "", "m", "上海", "");
		WeiboService.addUser(2, "张三在微博", "三哥", "m", "北京", "", "", avatar.toURI().toString());
		// The second user's avatar URI names a file that does not exist, so its fetch fails.
		WeiboService.addUser(3, "李四在微博", "", "f", "广州", "", "", new File("no-such-avatar.jpg").toURI().toString());
		for (long uid = 2; uid <= 3; uid++) {
			WeiboService.follow(1, uid);
			// Each user gets a post one day old (86400000 ms) before the link, and a newer post
			// after it. The refresh must store the newer one as the latest.
			WeiboService.addStatus(uid, "旧文" + uid, System.currentTimeMillis() - 86400000L, 0, null, null);
		}
		signIn(1);
		contact("张三", "13800000001");
		contact("李四", "13800000002");
		link(app, "张三", 2);
		link(app, "李四", 3);
		WeiboService.addStatus(2, "张三新文", System.currentTimeMillis(), 0, null, null);
		WeiboService.addStatus(3, "李四新文", System.currentTimeMillis(), 0, null, null);

		// Building the tabs starts the service; runStartedService then returns the started
		// instance so the test can drive it.
		Robolectric.buildActivity(TabHostActivity.class).setup();
		TimerDownloadService service = runStartedService(TimerDownloadService.class);
		DataHelper db = new DataHelper(app);
		waitFor("the refreshed posts", () -> "张三新文".equals(latest(db, 2)) && "李四新文".equals(latest(db, 3)));
		// The tabs made again while the service runs start it a second time: harmless.
		service.onStart(new Intent(), 2);
		// The avatar path is SDPATH + WEIBO_IMAGE_DIR_PATH + the Weibo screen name + ".jpg".
		String path = db.getUserByUid("2").getUser_img_path();
		assertEquals(Setting.SDPATH + Setting.WEIBO_IMAGE_DIR_PATH + "张三在微博.jpg", path);
		waitFor("the avatar", () -> new File(path).length() == 4);
		// A picture that cannot be fetched leaves no file behind.
		assertFalse(new File(db.getUserByUid("3").getUser_img_path()).exists());
	}

	/**
	 * Finds the stored user by uid, takes its sid, and returns the text of the status stored under
	 * that sid.
	 */
	private static String latest(DataHelper db, long uid) {
		return db.getStatusBysid(String.valueOf(db.getUserByUid(String.valueOf(uid)).getSid())).getText();
	}

	/** 张三 (two numbers) linked to a Weibo user with 22 posts, the newest with a picture, opened from the contacts tab. */
	private FriendsHPWeiboListActivity openWeiboList() throws Exception {
		weiboUser(1, "我", "", "m", "上海", "");
		WeiboService.addUser(2, "张三在微博", "三哥", "m", "北京", "程序员", "", "");
		WeiboService.follow(1, 2);
		// Posts start 40 days back and are one hour (3600000 ms) apart, so index 21 is the newest.
		// Only index 21 gets the small and big picture URLs.
		long t0 = System.currentTimeMillis() - 40 * 86400000L;
		for (int i = 0; i < 22; i++) {
			pictured = WeiboService.addStatus(2, "第" + i + "条", t0 + i * 3600000L, 0,
					i == 21 ? "http://pic.example/small.jpg" : null, i == 21 ? "http://pic.example/big.jpg" : null);
		}
		signIn(1);
		contact("张三", "13800000001", "13800000002");
		link(app, "张三", 2);
		LinkManActivity links = Robolectric.buildActivity(LinkManActivity.class).setup().get();
		XListView contacts = (XListView) links.findViewById(R.id.all_linkman_listview);
		waitFor("the contacts tab", () -> rows(contacts) == 1);
		// Tapping this row of the contacts tab opens the linked contact's Weibo list.
		contacts.performItemClick(null, 3, 3);
		FriendsHPWeiboListActivity page = follow(links, FriendsHPWeiboListActivity.class);
		XListView list = (XListView) page.findViewById(R.id.oneself_weibo_listview);
		// The first page holds 20 of the 22 posts.
		waitFor("the first page", () -> rows(list) == 20);
		return page;
	}
}
