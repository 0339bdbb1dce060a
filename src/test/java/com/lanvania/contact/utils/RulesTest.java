/*
 * Pins down the helpers the jobs build on, one area per test. It covers DateUtils text and Weibo
 * dates, JsonTools on Weibo responses, and LinkMan parceling through an Intent. It also covers the
 * AccessTokenKeeper and SharedPreUtils values, Utils letters and word count, Pinyin4jUtil, the
 * update XML fetched from AppServer, and ContactsPersonUtils on the phone's contacts. Each test
 * sets up its own inputs. The server is stopped after every test, and the one test that changes
 * the default locale restores it.
 */
package com.lanvania.contact.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.keep.AccessTokenKeeper;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.Statuses;
import com.lanvania.contact.model.User;
import com.lanvania.contact.model.Users;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.AppServer;

/** The rules the jobs rest on: dates, Weibo JSON, the parcel, kept values, Utils, pinyin, the update XML, contacts. */
public class RulesTest extends JobTestBase {
	/**
	 * The SimpleDateFormat pattern of Weibo's created_at text: day name, month name, day, time,
	 * zone and year.
	 */
	private static final String WEIBO_DATE = "EEE MMM dd HH:mm:ss z yyyy";
	/** Tue May 31 17:46:55 +0800 2011 */
	private static final long MAY_31 = 1306835215000L;
	/**
	 * A fresh folder for each test holds the files AppServer serves.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopServer() {
		// Runs after every test, so a server started in one test does not outlast it.
		AppServer.stop();
	}

	@Test
	public void storedDatesRoundTripSortInTimeOrderAndNullStaysNull() {
		// 11:30 before 13:05 before the next month's 9:00 — text order must follow.
		String a = DateUtils.formatter(new GregorianCalendar(2012, 8, 30, 11, 30, 5).getTime());
		// GregorianCalendar months are zero-based, so 8 and 9 are consecutive months.
		String b = DateUtils.formatter(new GregorianCalendar(2012, 8, 30, 13, 5, 0).getTime());
		String c = DateUtils.formatter(new GregorianCalendar(2012, 9, 1, 9, 0, 0).getTime());
		// For these three times, text order matches time order.
		assertTrue(a.compareTo(b) < 0 && b.compareTo(c) < 0);
		// Seconds survive the round trip: 13:05:00 comes back equal.
		assertEquals(new GregorianCalendar(2012, 8, 30, 13, 5, 0).getTime(), DateUtils.toDate(b));
		assertNull(DateUtils.formatter(null));
		assertNull(DateUtils.toDate(null));
		// Unparseable text gives null rather than an exception.
		assertNull(DateUtils.parseDate("not a date", WEIBO_DATE));
	}

	@Test
	public void weiboCreatedAtParsesOnAChinesePhone() {
		Locale before = Locale.getDefault();
		// Under the Chinese default locale the English day and month names must still parse, so
		// parsing cannot rest on the default locale. The finally block restores the locale for
		// other tests.
		Locale.setDefault(Locale.CHINA);
		try {
			assertEquals(MAY_31, DateUtils.parseDate("Tue May 31 17:46:55 +0800 2011", WEIBO_DATE).getTime());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void weiboJsonBecomesUsersUserAndStatusesAndBadJsonNull() {
		Users page = JsonTools.fromJson("{\"users\":[{\"id\":3012345678,\"screen_name\":\"小王\",\"remark\":\"王五\","
				+ "\"avatar_large\":\"http://tp.example/180/1.jpg\",\"verified\":true,\"status\":{\"id\":3600000000001,"
				+ "\"text\":\"早上好\",\"created_at\":\"Tue May 31 17:46:55 +0800 2011\"}},"
				+ "{\"id\":12,\"screen_name\":\"bob\",\"gender\":\"m\"}],\"next_cursor\":2,\"total_number\":5}", Users.class);
		// next_cursor comes through as 2.
		assertEquals(2, page.getNext_cursor());
		User wang = page.getUsers().get(0);
		// This id is past the int range, so the field must hold a long.
		assertEquals(3012345678L, wang.getId());
		assertEquals("王五", wang.getRemark());
		assertEquals("http://tp.example/180/1.jpg", wang.getAvatar_large());
		assertEquals(3600000000001L, wang.getStatus().getId());
		assertEquals("早上好", wang.getStatus().getText());
		// A user without a remark reads "" rather than null, as does the user below.
		assertEquals("", page.getUsers().get(1).getRemark());

		User me = JsonTools.fromJson("{\"id\":7,\"screen_name\":\"我\",\"location\":\"上海 浦东\",\"description\":\"hi\"}", User.class);
		assertEquals("上海 浦东", me.getLocation());
		assertEquals("", me.getRemark());

		Statuses timeline = JsonTools.fromJson("{\"statuses\":[{\"id\":5,\"text\":\"转发\",\"thumbnail_pic\":\"http://p/t.jpg\","
				+ "\"user\":{\"id\":7,\"screen_name\":\"我\"},\"retweeted_status\":{\"id\":4,\"text\":\"原文\","
				+ "\"user\":{\"id\":8,\"screen_name\":\"他\"}}},{\"id\":3,\"text\":\"二\"}],\"total_number\":2}", Statuses.class);
		Status first = timeline.getStatuses().get(0);
		assertEquals(2, timeline.getStatuses().size());
		assertEquals("他", first.getRetweeted_status().getUser().getScreen_name());
		assertEquals("http://p/t.jpg", first.getThumbnail_pic());
		// A post without retweeted_status leaves it null.
		assertNull(timeline.getStatuses().get(1).getRetweeted_status());

		// An HTML error page and truncated JSON both give null instead of throwing.
		assertNull(JsonTools.fromJson("<html>502 Bad Gateway</html>", Users.class));
		assertNull(JsonTools.fromJson("{\"users\":[{\"id\":1", Users.class));
	}

	@Test
	public void linkMenCrossAParcelWithUserStatusAndRelation() {
		User u = JsonTools.fromJson("{\"id\":21,\"screen_name\":\"张三\",\"remark\":\"老张\"}", User.class);
		Status s = JsonTools.fromJson("{\"id\":900,\"text\":\"下雨了\"}", Status.class);
		Relation r = new Relation("7", "张三", "13800000001,13900000002", "zhangsan", 21, 1,
				DateUtils.toDate("2012-10-01 09:00:00"), null, null, 0, 0, 0, 1, 3);
		ArrayList<LinkMan> sent = new ArrayList<LinkMan>(Arrays.asList(new LinkMan(u, s, r), new LinkMan(u, null, r)));
		Intent intent = new Intent("search").putParcelableArrayListExtra("searchData", sent);

		Parcel p = Parcel.obtain();
		// Writing and then reading the Intent forces LinkMan, User, Status and Relation through
		// their Parcelable code.
		intent.writeToParcel(p, 0);
		// Reading must start from position 0, where writing began.
		p.setDataPosition(0);
		Intent got = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Without LinkMan's class loader the extras could not rebuild LinkMan objects.
		got.setExtrasClassLoader(LinkMan.class.getClassLoader());
		List<LinkMan> back = got.getParcelableArrayListExtra("searchData");

		assertEquals(2, back.size());
		assertEquals("老张", back.get(0).getUser().getRemark());
		assertEquals("下雨了", back.get(0).getStatus().getText());
		assertEquals("13800000001,13900000002", back.get(0).getRelation().getContact_phone_num());
		assertEquals(3, back.get(0).getRelation().getMarch_condition());
		// Dates keep their exact value across the parcel.
		assertEquals(r.getCreate_time(), back.get(0).getRelation().getCreate_time());
		// A null status stays null on the other side.
		assertNull(back.get(1).getStatus());
	}

	@Test
	public void keptValuesReadEmptyUntilKeptThenBack() {
		Oauth2AccessToken none = AccessTokenKeeper.readAccessToken(app);
		// Before anything is kept, reading still gives a token object, not null, with empty token
		// text and no valid session.
		assertNotNull(none);
		assertEquals("", none.getToken());
		assertFalse(none.isSessionValid());
		// With an expiry of "3600" set, the kept token reads back valid.
		AccessTokenKeeper.keepAccessToken(app, new Oauth2AccessToken("2.00abc", "3600"));
		assertEquals("2.00abc", AccessTokenKeeper.readAccessToken(app).getToken());
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());

		// Unset keys read as "" and false.
		assertEquals("", SharedPreUtils.getSharePre(app, "settings", "lastTime"));
		assertFalse(SharedPreUtils.getBooleanSharePre(app, "settings", "phoneRemind"));
		assertEquals("", SharedPreUtils.getUid(app));
		SharedPreUtils.putUid(app, "3012345678");
		// The uid is kept as text, and 3012345678 parses back as a long past the int range.
		assertEquals(3012345678L, Long.parseLong(SharedPreUtils.getUid(app)));
	}

	@Test
	public void lettersWordCountAndPinyin() {
		// Gives the first character, upper-cased if it is a letter; a digit or a Chinese character
		// gives "#".
		assertEquals("Z", Utils.getAlpha("zhangsan"));
		assertEquals("B", Utils.getAlpha("Bob"));
		assertEquals("#", Utils.getAlpha("8ball"));
		assertEquals("#", Utils.getAlpha("张三"));
		// The count left is 140 minus the length: 139 gives 1, 140 gives 0 and 141 gives -1. At
		// this length a Latin letter counts the same as a Chinese character.
		assertEquals(1, Utils.getEditWordCount(repeat('字', 139)));
		assertEquals(0, Utils.getEditWordCount(repeat('字', 140)));
		assertEquals(-1, Utils.getEditWordCount(repeat('a', 141)));
		// Syllables join in lower case with no tones or spaces. A Latin letter is kept as written,
		// and 吕 gives "lv".
		assertEquals("zhangsanfeng", Pinyin4jUtil.getPinYin("张三丰"));
		assertEquals("Alilv", Pinyin4jUtil.getPinYin("A李吕"));
	}

	@Test
	public void updateXmlIsReadFromTheAppServer() throws Exception {
		File dir = folder.getRoot();
		// A UTF-8 XML file in the update format, whose Chinese description checks the decoding.
		Files.write(new File(dir, "lanvania_contacts.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
				+ "  <filename>lanvania_contacts</filename>\n  <filetype>apk</filetype>\n  <version>1.1</version>\n"
				+ "  <versioncode>2</versioncode>\n  <description>修复来电弹窗</description>\n</update>\n").getBytes("UTF-8"));
		// AppServer serves this folder on port 80, answering the URL below.
		AppServer.start(80, dir);
		String url = "http://update.example/download/android/";

		// Each child element of update maps its name to its text.
		Map<String, String> info = Utils.getXMLElements(url + "lanvania_contacts.xml");
		assertEquals("lanvania_contacts", info.get("filename"));
		assertEquals("apk", info.get("filetype"));
		assertEquals("2", info.get("versioncode"));
		assertEquals("修复来电弹窗", info.get("description"));
		// A file the server lacks makes the fetch throw IOException.
		assertThrows(IOException.class, () -> Utils.getXMLElements(url + "missing.xml"));
	}

	@Test
	public void contactsReadWithAllNumbersAndWeiboDetailsMergeOnce() throws Exception {
		contact("张三", "13800000001", "13900000002", "zs@example.com");
		contact("Alice", "15000000003");
		List<ContactsPerson> all = ContactsPersonUtils.getAllContactsInfo(app, "");
		// Contacts come sorted by sort key, so "Alice" precedes "zhangsan".
		assertEquals("Alice", all.get(0).getName());
		ContactsPerson zs = all.get(1);
		// All of a contact's numbers join with commas in one field.
		assertEquals("13800000001,13900000002", zs.getPhone());
		assertEquals(Arrays.asList("zs@example.com"), zs.getEmail());
		assertEquals("zhangsan", zs.getSort_key());
		assertEquals("张三", ContactsPersonUtils.getContactInfoById(app, zs.getId()).getName());
		// The name filter "张" keeps only 张三.
		assertEquals(1, ContactsPersonUtils.getAllContactsInfo(app, "张").size());

		User weibo = JsonTools.fromJson("{\"id\":31,\"screen_name\":\"三哥\",\"description\":\"爱跑步\",\"location\":\"北京 海淀\"}", User.class);
		ContactsPersonUtils.updateContact(app, "张三", weibo);
		// The update is called twice, yet nickname and note each have one row, so a repeat update
		// adds nothing.
		ContactsPersonUtils.updateContact(app, "张三", weibo);
		assertEquals(Arrays.asList("三哥"), data(zs.getId(), Nickname.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("爱跑步"), data(zs.getId(), Note.CONTENT_ITEM_TYPE));
		// The Weibo details leave the phone rows as they were.
		assertEquals(Arrays.asList("13800000001", "13900000002"), data(zs.getId(), Phone.CONTENT_ITEM_TYPE));
		// A name with no contact throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ContactsPersonUtils.updateContact(app, "无此人", weibo));
	}

	private List<String> data(String contactId, String mime) {
		List<String> values = new ArrayList<String>();
		// Data rows for one raw contact and MIME type, ordered by _ID so values come back in
		// insertion order.
		Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] { contactId, mime }, Data._ID);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	private static String repeat(char c, int n) {
		// A new char array holds n '\0' characters, each then replaced by c.
		return new String(new char[n]).replace('\0', c);
	}
}
