/*
 * Tests the invite flow and the feedback page against WeiboService and against AppServer, which
 * serves a temporary folder on port 80. Before each test, setUpAccounts has account 1 follow users
 * 2 to 5 and signs in as 1; stopServer stops the server afterwards. The tests cover the list of
 * follows with its search, the invite post with its 140-character counter and its refusals, and
 * feedback sent with the user's Weibo name. The helpers invite, send and names open an invite
 * screen, tap send and wait for a given toast, and read names from the list.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.keep.AccessTokenKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.AppServer;
import standin.WeiboService;

/** Invite list, invite post, feedback. */
public class InviteFeedbackTest extends JobTestBase {

	/**
	 * A fresh folder for each test becomes the root passed to AppServer.start.
	 */
	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	@Before
	public void setUpAccounts() throws Exception {
		// Stored feedback is cleared before each test, so the size checks count only entries from
		// this test.
		AppServer.feedbacks().clear();
		AppServer.start(80, server.getRoot());
		weiboUser(1, "小明同学", "", "m", "上海", "");
		weiboUser(2, "张三", "", "m", "北京", "");
		weiboUser(3, "李四", "", "f", "广州", "");
		weiboUser(4, "张小明", "", "m", "上海", "");
		// Of the follows 2 to 5, user 5 has no screen name and user 6 is not followed, so the
		// invite list shows three names.
		weiboUser(5, "", "", "m", "", ""); // an account without a screen name is left out
		weiboUser(6, "张无关", "", "m", "", ""); // not followed
		for (long f = 2; f <= 5; f++) {
			WeiboService.follow(1, f);
		}
		signIn(1);
	}

	@After
	public void stopServer() {
		AppServer.stop();
	}

	@Test
	public void inviteListShowsFollowsSearchesAndPicksOne() {
		InviteWeiboFriendsListActivity list = Robolectric.buildActivity(InviteWeiboFriendsListActivity.class).setup().get();
		EditText search = (EditText) list.findViewById(R.id.invite_info_edit);
		// The search hint carries the number of listed follows, 3.
		waitFor("the follows", () -> " 共 3 位微博关注".equals(String.valueOf(search.getHint())));
		ListView lv = (ListView) list.findViewById(R.id.invite_weibo_firends_listview);
		assertEquals(List.of("张三", "李四", "张小明"), names(lv));
		// Position 0 is a header; names reads from position 1 on.
		assertFalse(lv.getAdapter().isEnabled(0)); // the header row above the follows

		// A Latin search "zh" keeps two of the names, and a one-character search keeps one.
		search.setText("zh");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("张三", "张小明"), names(lv));
		search.setText("李");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("李四"), names(lv));

		// After the last filter, position 1 is the only follow left. Its name is passed to the
		// invite screen in "inviteUserName".
		lv.performItemClick(null, 1, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(InviteWeiboFriendsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("李四", next.getStringExtra("inviteUserName"));
	}

	@Test
	public void invitePostIsPrefilledCountedAndSentWithTheImage() throws Exception {
		InviteWeiboFriendsActivity invite = invite("张三");
		String text = text(invite, R.id.invite_weibo_info_edit);
		// The text is prefilled with an @-mention of the invited name followed by a space. The
		// counter shows 140 minus the text length.
		assertTrue(text.contains("@张三 "));
		assertEquals(String.valueOf(140 - text.length()), text(invite, R.id.weibo_status_length_tv));

		invite.findViewById(R.id.invite_page_setting_save).performClick();
		waitFor("the post", () -> "微博发送成功!".equals(toast()));
		assertTrue(invite.isFinishing());
		// Reads account 1's newest status back with the kept token, asking for one status. It
		// checks the sent text and that the post carries the long image file.
		JsonObject post = JsonParser.parseString(WeiboService.userTimeline(AccessTokenKeeper.readAccessToken(app), 1, 0, 0, 0, 1,
				null, true)).getAsJsonObject().getAsJsonArray("statuses").get(0).getAsJsonObject();
		assertEquals(text, post.get("text").getAsString());
		assertTrue(post.get("original_pic").getAsString().endsWith(Setting.WEIBO_PICTURE_DIR_PATH + Setting.WEIBO_LONG_IMAGE_NAME));
	}

	@Test
	public void invitePostRefusesTooLongEmptyAndRepeated() throws Exception {
		InviteWeiboFriendsActivity invite = invite("李四");
		EditText edit = (EditText) invite.findViewById(R.id.invite_weibo_info_edit);
		// 141 characters put the counter one over 140, and sending is refused. Empty text is
		// refused as well.
		edit.setText("好".repeat(141));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("超出 1", text(invite, R.id.weibo_status_length_tv));
		send(invite, "不能超过140个字符! ");
		edit.setText("");
		send(invite, "请输入内容!");
		assertFalse(invite.isFinishing());
		// Neither refused attempt reached Weibo, so account 1 has no posts.
		assertEquals(List.of(), WeiboService.texts(1));

		edit.setText("一起来用吧");
		send(invite, "微博发送成功!");
		// A second screen sending the same text right away is refused, so only one post is stored.
		InviteWeiboFriendsActivity again = invite("李四");
		((EditText) again.findViewById(R.id.invite_weibo_info_edit)).setText("一起来用吧");
		send(again, "短时间内不能发布相同的微博!");
		assertEquals(List.of("一起来用吧"), WeiboService.texts(1));
	}

	@Test
	public void feedbackSendsTextWithWeiboNameButNotEmptyOrOffline() {
		// The myself tab keeps the user's Weibo name; its feedback button opens the page.
		MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
		waitFor("the name", () -> "小明同学".equals(text(me, R.id.login_name_tx)));
		me.findViewById(R.id.my_feedback_btn).performClick();
		FeedbackActivity feedback = follow(me, FeedbackActivity.class);

		// An empty feedback is refused before any network check.
		feedback.findViewById(R.id.feedback_page_setting_save).performClick();
		waitFor("the refusal", () -> "反馈不能为空！".equals(toast()));
		EditText edit = (EditText) feedback.findViewById(R.id.feedback_info_edit);
		edit.setText("希望能备份联系人");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the send is refused and nothing reaches AppServer.
		shadowOf(cm).setActiveNetworkInfo(null);
		feedback.findViewById(R.id.feedback_page_setting_save).performClick();
		waitFor("the offline message", () -> "无法连接到网络,请检查网络配置".equals(toast()));
		assertTrue(AppServer.feedbacks().isEmpty());

		shadowOf(cm).setActiveNetworkInfo(network);
		feedback.findViewById(R.id.feedback_page_setting_save).performClick();
		waitFor("the thanks", () -> "感谢您的反馈！".equals(toast()));
		assertTrue(feedback.isFinishing());
		// Once sent, the entry holds the text first and "@" plus the Weibo name second.
		assertEquals(1, AppServer.feedbacks().size());
		assertEquals("希望能备份联系人", AppServer.feedbacks().get(0)[0]);
		assertEquals("@小明同学", AppServer.feedbacks().get(0)[1]);
	}

	private InviteWeiboFriendsActivity invite(String name) {
		Intent intent = new Intent(app, InviteWeiboFriendsActivity.class).putExtra("inviteUserName", name);
		return Robolectric.buildActivity(InviteWeiboFriendsActivity.class, intent).setup().get();
	}

	private static void send(InviteWeiboFriendsActivity invite, String answer) {
		// Clears earlier toasts so that waitFor only accepts the toast caused by this click.
		ShadowToast.reset();
		invite.findViewById(R.id.invite_page_setting_save).performClick();
		waitFor(answer, () -> answer.equals(toast()));
	}

	/** The names shown in the list's rows, after its header. */
	private static List<String> names(ListView lv) {
		ListAdapter a = lv.getAdapter();
		List<String> l = new ArrayList<String>();
		// Starts at 1 to skip the header row at position 0.
		for (int i = 1; i < a.getCount(); i++) {
			l.add(text(a.getView(i, null, lv), R.id.invite_name_tv));
		}
		return l;
	}
}
