package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ImageView;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.JsonTools;
import com.lanvania.contact.utils.SharedPreUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import standin.AppServer;
import standin.WeiboService;

/** Myself tab, version check, merge. */
public class MyselfJobsTest extends JobTestBase {

	/**
	 * Root of the folder the local server serves; it is recreated for every test, so files written
	 * by one test are not seen by the next.
	 */
	@Rule
	public TemporaryFolder server = new TemporaryFolder();

	@Before
	public void startServer() throws Exception {
		// Version code 1 with name 1.0 is the baseline: with it the equal-version test expects no
		// new-version marker and a reply that the app is current.
		serve(1, "1.0");
		// This app's own resource package: its package name, but not signed as the installed app.
		Properties p = new Properties();
		// The test configuration names the resource package built for this app, which is copied
		// under the name formed from the filename and filetype fields that serve writes.
		p.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		Files.copy(Paths.get(p.getProperty("android_resource_apk")), server.getRoot().toPath().resolve("lanvania_contacts.apk"));
		// Port 80 is also the port the slow-server test binds itself once this server is stopped.
		AppServer.start(80, server.getRoot());
		WeiboService.load("{\"users\":[{\"id\":1,\"screen_name\":\"小明同学\",\"avatar_large\":"
				+ "\"http://update.example/download/android/me.png\"},"
				+ "{\"id\":2,\"screen_name\":\"张三的微博\",\"description\":\"爱爬山\",\"company\":\"蓝湾科技\"},"
				+ "{\"id\":3,\"screen_name\":\"李四\",\"description\":\"写代码\",\"tag\":\"程序员\"},"
				+ "{\"id\":4,\"screen_name\":\"王五\",\"company\":\"别家公司\"}],\"follows\":{\"1\":[2,3,4]}}");
		signIn(1);
	}

	@After
	public void stopServer() {
		// Frees port 80 for the next test's server or socket.
		AppServer.stop();
	}

	@Test
	public void myselfShowsWeiboNameAvatarSwitchDialogAndLinks() throws Exception {
		// User 1's avatar URL names me.png; a 7 by 5 image is written into the served folder, so a
		// shown bitmap 7 pixels wide proves it came from this server.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", server.newFile("me.png"));
		SharedPreUtils.setBooleanSharePre(app, "isComePhone", "isOpen", true); // as the first entry leaves it
		MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
		ImageView avatar = (ImageView) me.findViewById(R.id.login_photo_img);
		waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
		// Both name fields show user 1's Weibo screen name.
		assertEquals("小明同学", text(me, R.id.login_name_tx));
		assertEquals("小明同学", text(me, R.id.phone_name_tx));

		// The phone switch is two images of which one is visible; clicking the shown one swaps
		// them and stores the new state, so the open image stores false and the close image stores
		// true again.
		View open = me.findViewById(R.id.phone_open_img), close = me.findViewById(R.id.phone_close_img);
		assertEquals(View.GONE, close.getVisibility());
		open.performClick();
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(View.GONE, open.getVisibility());
		assertFalse(SharedPreUtils.getBooleanSharePre(app, "isComePhone", "isOpen"));
		close.performClick();
		assertEquals(View.VISIBLE, open.getVisibility());
		assertTrue(SharedPreUtils.getBooleanSharePre(app, "isComePhone", "isOpen"));

		me.findViewById(R.id.weibo_btn).performClick();
		// The dialog is shown through the main looper, so the looper is idled before the latest
		// alert dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已绑定新浪微博账号", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Buttons and screens are paired by index; each getNextStartedActivity call takes one
		// started intent off the record, so every click is checked before the next one.
		int[] buttons = { R.id.sync_weibofi_to_contacts_btn, R.id.about_btn, R.id.invite_weibo_friends_btn, R.id.my_feedback_btn };
		Class<?>[] screens = { MergeActivity.class, AboutUSActivity.class, InviteWeiboFriendsListActivity.class, FeedbackActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			me.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void myselfNewerVersionDownloadsButRefusesPackageNotSignedAlike() throws Exception {
		// Version code 2 is above the baseline 1, so the Myself screen shows the new-version
		// marker by itself before the check button is pressed.
		serve(2, "1.1");
		MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
		waitFor("the new-version marker", () -> me.findViewById(R.id.ishave_newapk_img).getVisibility() == View.VISIBLE);

		me.findViewById(R.id.check_new_apk_btn).performClick();
		acceptUpdate(me, "已检测到\"知己知彼\"最新版本  v1.1\n是否更新 ?");
	}

	@Test
	public void slowServerLeavesMyselfFreeAndTheMarkerComesLater() throws Exception {
		serve(2, "1.1");
		// The account name and avatar URL are stored before the screen opens; the avatar URL is a
		// file: path, not one on the server stopped next.
		SharedPreUtils.setSharePre(app, "userScreenName", "name", "小明同学");
		SharedPreUtils.setSharePre(app, "avatarImgUrl", "imgUrl", "file:///no/me.png");
		// The regular server is stopped so this test's own socket takes port 80 and can hold the
		// version request unanswered.
		AppServer.stop();
		try (ServerSocket slow = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.1"))) {
			long start = System.currentTimeMillis();
			MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
			// Setup must return within 5 seconds while the request is still unanswered, showing
			// that the version check does not hold up creating the screen.
			assertTrue(System.currentTimeMillis() - start < 5000);
			try (Socket s = slow.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				// Reads request lines up to the blank line that ends the headers before answering.
				while (!in.readLine().isEmpty()) {
				}
				// Answers with a bare HTTP/1.0 status line and the version 2 description written
				// by serve; the marker can only become visible after this.
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n"
						+ Files.readString(server.getRoot().toPath().resolve("lanvania_contacts.xml"))).getBytes(StandardCharsets.UTF_8));
			}
			waitFor("the new-version marker", () -> me.findViewById(R.id.ishave_newapk_img).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void trendsNewerVersionDownloadsButRefusesPackageNotSignedAlike() throws Exception {
		// Version code 3 and name 1.2; the Trends screen raises the update prompt without any
		// button press, unlike Myself.
		serve(3, "1.2");
		contact("张三", "13800000001");
		link("张三", 2);
		TrendsActivity trends = Robolectric.buildActivity(TrendsActivity.class).setup().get();
		acceptUpdate(trends, "已检测到\"知己知彼\"最新版本  v1.2\n是否更新 ?");
	}

	@Test
	public void equalVersionSaysNoUpdate() {
		// The baseline description carries the installed version, so the marker stays hidden and
		// the check button answers with the already-current toast.
		MyselfActivity me = Robolectric.buildActivity(MyselfActivity.class).setup().get();
		assertEquals(View.GONE, me.findViewById(R.id.ishave_newapk_img).getVisibility());
		me.findViewById(R.id.check_new_apk_btn).performClick();
		waitFor("the answer", () -> "当前已是最新版本！".equals(toast()));
	}

	@Test
	public void mergeWritesWeiboDetailsIntoLinkedContacts() throws Exception {
		// Three contacts, of which only two get linked, so merging should touch exactly those two.
		contact("张三", "13800000001");
		contact("李四", "13800000002", "lisi@example.com");
		contact("王五", "13800000003");
		link("张三", 2);
		link("李四", 3);
		MergeActivity merge = Robolectric.buildActivity(MergeActivity.class).setup().get();
		// The toast counts the merged contacts: 2 here, since the unlinked third is not counted.
		merge.findViewById(R.id.merge_rele_center_img).performClick();
		waitFor("the count", () -> "此次共为您合并完善了 2 位联系人信息,\n赶快去通讯录查看吧~".equals(toast()));

		// User 2's screen name becomes the nickname, its description the note and its company the
		// organization.
		assertEquals(List.of("张三的微博"), data("张三", Nickname.CONTENT_ITEM_TYPE));
		assertEquals(List.of("爱爬山"), data("张三", Note.CONTENT_ITEM_TYPE));
		assertEquals(List.of("蓝湾科技"), data("张三", Organization.CONTENT_ITEM_TYPE));
		// User 3 has a description and a tag but no company; both go into one note joined by a
		// newline, giving the single row checked here.
		assertEquals(List.of("写代码\n程序员"), data("李四", Note.CONTENT_ITEM_TYPE));
		// User 4 has a company but is linked to no contact, so the unlinked contact gets no
		// nickname row.
		assertEquals(List.of(), data("王五", Nickname.CONTENT_ITEM_TYPE));
	}

	/** The update dialog shows msg; yes downloads the package, which is then refused, not installed. */
	private void acceptUpdate(Activity activity, String msg) throws Exception {
		// Storage is marked mounted first; the last checks then look for the package on external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Polls until the latest alert dialog carries exactly msg, which also covers a prompt
		// raised from a background check.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& msg.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting shows the progress dialog through the main looper, so it is idled before
		// getLatestDialog returns that dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog closes once the download has ended and the package has been turned
		// away.
		waitFor("the refusal", () -> !download.isShowing());

		long size = new File(server.getRoot(), "lanvania_contacts.apk").length();
		// Progress equal to the package's byte length shows the whole file arrived before it was
		// refused.
		assertEquals(size, download.getProgress());
		assertEquals("暂时连不上服务器，请稍后再试！", toast());
		// The refused package is not left on external storage, and no installer or other screen
		// was started.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "lanvania_contacts.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private void serve(int versionCode, String version) throws Exception {
		// Writes the update description the screens fetch: the package's file name and type, the
		// version name shown in the prompt and the version code that decides whether an update is
		// offered.
		Files.writeString(server.getRoot().toPath().resolve("lanvania_contacts.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<update><filename>lanvania_contacts</filename><filetype>apk</filetype><version>" + version
				+ "</version><versioncode>" + versionCode + "</versioncode><description>修复问题</description></update>",
				StandardCharsets.UTF_8);
	}

	/** Links a phone contact to a Weibo follow as the manual link page saves it. */
	private void link(String contactName, long uid) throws Exception {
		// Takes the first contact whose name matches; each test creates each name once.
		ContactsPerson p = ContactsPersonUtils.getAllContactsInfo(app, contactName).get(0);
		// Fetches the Weibo user with the kept access token, so this relies on the sign-in done in
		// startServer.
		User u = JsonTools.fromJson(WeiboService.show(AccessTokenKeeper.readAccessToken(app), uid), User.class);
		DataHelper db = new DataHelper(app);
		db.saveWeiboUser(u);
		Date now = new Date();
		// Saves the pairing that merging reads to learn which contact gets which Weibo details.
		db.saveRelation(new Relation(p.getId(), p.getName(), p.getPhone(), p.getSort_key(), uid, 1, now, now, now, 0, 1, 0, 0, 0));
		// Each call opens and closes its own database helper.
		db.Close();
	}

	private List<String> data(String name, String mime) {
		List<String> l = new ArrayList<String>();
		// Rows of the contacts Data table for one display name and one MIME type; DATA1 holds the
		// nickname, note text or company name for the kinds checked here.
		Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
				Data.DISPLAY_NAME + "=? AND " + Data.MIMETYPE + "=?", new String[] { name, mime }, null);
		// Returns an empty list when nothing matches, which is how an untouched contact shows.
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}
}
