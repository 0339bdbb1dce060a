/*
 * Checks four small screens, each on its own data: the avatar viewer opened from a linked friend's
 * post list, the about page opened from Myself, the merge/backup/recover screen and the database
 * test screen's buttons. link writes linked friends straight into the app database, with avatars
 * made by png as local file URLs, so the viewer loads pictures without any server.
 */
package com.lanvania.contact.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.R;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.User;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.ContactsPersonUtils;
import com.lanvania.contact.utils.SharedPreUtils;
import com.lanvania.contact.view.showImage.ShowImgAct;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import standin.WeiboService;

/** Picture viewer, about page, merge/backup/recover screen, DB test screen. */
public class SmallScreensTest extends JobTestBase {

	@Test
	public void avatarTapOpensViewerWithTheLargeAvatar() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		DataHelper db = new DataHelper(app);
		// Each friend gets a different image size, so the viewer's picture shows whose avatar was
		// loaded.
		link(db, "7", "张三", 2, "张三丰", png(40, 30));
		link(db, "8", "李四", 3, "李四光", png(64, 48));
		LinkMan lisi = null;
		// Picks 李四 by contact id from the first page of stored relations, whatever order the page
		// uses.
		for (LinkMan m : db.getRelationPageData(0, 10)) {
			if (m.getRelation().getContact_id().equals("8")) {
				lisi = m;
			}
		}
		Intent open = new Intent(app, FriendsHPWeiboListActivity.class).putExtra("linkMan", (java.io.Serializable) lisi);
		FriendsHPWeiboListActivity list = Robolectric.buildActivity(FriendsHPWeiboListActivity.class, open).setup().get();
		list.findViewById(R.id.weibo_page_friends_photo_img).performClick();
		ShowImgAct viewer = follow(list, ShowImgAct.class);

		ImageView zoomView = (ImageView) viewer.findViewById(R.id.zoomView);
		waitFor("the picture", () -> zoomView.getDrawable() instanceof BitmapDrawable);
		// 64 by 48 is 李四's avatar, not 张三's 40 by 30.
		assertEquals(64, ((BitmapDrawable) zoomView.getDrawable()).getBitmap().getWidth());
		assertEquals(48, ((BitmapDrawable) zoomView.getDrawable()).getBitmap().getHeight());
		// The content description carries the Weibo uid, 3 for 李四.
		assertEquals("3", zoomView.getContentDescription());
		ZoomControls zoom = (ZoomControls) viewer.findViewById(R.id.zoomCtrl);
		// Child 1 of the zoom controls is the zoom-in button; one press goes from scale 1 to 1.25.
		zoom.getChildAt(1).performClick();
		assertEquals(1.25f, zoomView.getScaleX(), 0.001f);
		for (int i = 0; i < 10; i++) {
			zoom.getChildAt(1).performClick();
		}
		// Ten more presses reach the ceiling of 4, after which zoom-in is disabled.
		assertEquals(4f, zoomView.getScaleX(), 0.001f);
		assertFalse(zoom.getChildAt(1).isEnabled());
	}

	@Test
	public void aboutFromMyselfShowsVersion() {
		weiboUser(1, "我自己", "", "m", "上海", "");
		signIn(1);
		MyselfActivity myself = Robolectric.buildActivity(MyselfActivity.class).setup().get();
		// Waits for the account name so the screen has loaded before the about button is used.
		waitFor("the account name", () -> "我自己".equals(text(myself, R.id.login_name_tx)));
		myself.findViewById(R.id.about_btn).performClick();
		AboutUSActivity about = follow(myself, AboutUSActivity.class);

		assertEquals("版本：1.0", text(about, R.id.about_us_versionTex));
		about.findViewById(R.id.about_page_back_btn).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void mergeBackupScreenShowsOnlyABackupsTime() {
		ContactMergeBackUpsActivity first = Robolectric.buildActivity(ContactMergeBackUpsActivity.class).setup().get();
		// Without a stored backup time the screen shows the not-yet-backed-up text.
		assertEquals("尚未备份", text(first, R.id.cmb_backups_last_time_tex));
		first.findViewById(R.id.cmb_backups_imgbtn).performClick();
		// Backup and recover only toast that they are not finished yet; merge is the one button
		// here that opens a screen.
		assertEquals("暂未完成 敬请等待...", toast());
		first.findViewById(R.id.cmb_recover_imgbtn).performClick();
		assertEquals("暂未完成 敬请等待...", toast());
		first.findViewById(R.id.cmb_merge_imgbtn).performClick();
		follow(first, MergeActivity.class);

		// Opening the screen is no backup: nothing is stored, and a stored backup time stays.
		assertEquals("", SharedPreUtils.getSharePre(app, "cmb_backups_time", "backupstime"));
		SharedPreUtils.setSharePre(app, "cmb_backups_time", "backupstime", "2020-01-02 03:04");
		ContactMergeBackUpsActivity again = Robolectric.buildActivity(ContactMergeBackUpsActivity.class).setup().get();
		// A stored time is shown after the last-backup prefix.
		assertEquals("上次备份时间: 2020-01-02 03:04", text(again, R.id.cmb_backups_last_time_tex));
		assertEquals("2020-01-02 03:04", SharedPreUtils.getSharePre(app, "cmb_backups_time", "backupstime"));
	}

	@Test
	public void dbTestButtonsSearchUpdateAndDelete() throws Exception {
		weiboUser(1, "我自己", "", "m", "上海", "");
		weiboUser(2, "王菲", "", "f", "北京", "");
		weiboUser(3, "王菲的歌迷", "", "m", "广州", "");
		weiboUser(4, "那英", "", "f", "沈阳", "");
		contact("张三", "13800000001");
		contact("李四", "13800000002", "lisi@example.com");
		DataHelper db = new DataHelper(app);
		// A user row with this id and an old name is stored first, so button3 has a row to change.
		User old = new User();
		old.setId(1716946867L);
		old.setScreen_name("旧名字");
		db.saveWeiboUser(old);
		DBtest screen = Robolectric.buildActivity(DBtest.class).setup().get();

		// Not signed in yet: the search fails and shows nothing.
		screen.findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(toast());

		signIn(1);
		DBtest signedIn = Robolectric.buildActivity(DBtest.class).setup().get();
		signedIn.findViewById(R.id.button2).performClick();
		waitFor("the search result", () -> toast() != null);
		// The search lists users whose name contains 王菲, so the fan account appears and 那英 does
		// not; the toast text is the failure message if this does not hold.
		assertTrue(toast(), toast().contains("\"王菲\"") && toast().contains("王菲的歌迷") && !toast().contains("那英"));

		signedIn.findViewById(R.id.button3).performClick();
		// button3 rewrites the stored user's screen name and location.
		assertEquals("哈哈哈哈", db.getUserByUid("1716946867").getScreen_name());
		assertEquals("上海 浦东新区", db.getUserByUid("1716946867").getLocation());

		assertEquals(2, ContactsPersonUtils.getAllContactsInfo(app, "").size());
		// button4 deletes every phone contact, from two to none.
		signedIn.findViewById(R.id.button4).performClick();
		assertEquals(0, ContactsPersonUtils.getAllContactsInfo(app, "").size());

		signedIn.findViewById(R.id.button1).performClick();
		assertEquals(SearchFriendsActivity.class.getName(),
				shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
	}

	/** A linked friend as the app stores one: the Weibo user row and a status-1 relation. */
	private static void link(DataHelper db, String contactId, String contactName, long uid, String screenName, String avatar) {
		WeiboService.addUser(uid, screenName, "", "m", "杭州", "", avatar, avatar);
		User u = new User();
		u.setId(uid);
		u.setScreen_name(screenName);
		u.setGender("m");
		u.setAvatar_large(avatar);
		db.saveWeiboUser(u);
		Date now = new Date();
		// The phone number is built from the contact id, e.g. 13800000008 for id 8, and the
		// contact name is also used as the sort key.
		db.saveRelation(new Relation(contactId, contactName, "1380000000" + contactId, contactName, uid, 1, now, now, now, 0, 1, 0, 1, 4));
	}

	/** A w×h PNG file, as a file: URL. */
	private static String png(int w, int h) throws Exception {
		// Each call makes a new temp file that is removed when the JVM exits.
		File f = File.createTempFile("avatar", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f.toURI().toString();
	}
}
