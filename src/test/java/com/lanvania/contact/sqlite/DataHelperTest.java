/*
 * Exercises DataHelper against the app's SQLite store. Each test saves relations, Weibo users and
 * statuses through the link helper, then reads them back through the queries the screens and
 * services call. A relation ties a contact id and its phones to a Weibo uid. The user row ties
 * that uid to a post id (sid), and the status row holds the post; lookups follow that chain. A new
 * helper is opened before every test and closed after it.
 */
package com.lanvania.contact.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvania.contact.JobTestBase;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.utils.DateUtils;
import com.lanvania.contact.utils.Pinyin4jUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The DataHelper paths the screens and services use, on the app's own SQLite store. */
public class DataHelperTest extends JobTestBase {
	/**
	 * One helper per test, so every save in a test is read back through the same open store.
	 */
	private DataHelper db;

	@Before
	public void openStore() {
		db = new DataHelper(app);
	}

	@After
	public void closeStore() {
		db.Close();
	}

	@Test
	public void savedLinkListsWithItsUserAndStatus() {
		link("11", "张三", "13800000001,13900000002", 101, 1, 0, 0, "2012-10-01 09:00:00", 5001, "Tue May 31 17:46:55 +0800 2011");
		link("12", "李四", "15000000003", 102, 1, 0, 0, "2012-10-01 10:00:00", 5002, "Wed Jun 01 08:00:00 +0800 2011");

		Relation zs = db.getRelByContactId("11");
		assertEquals("张三", zs.getContact_name());
		assertEquals(101, zs.getSite_uid());
		// The link helper sets the create time one day before the update time, and that is what
		// reads back here.
		assertEquals(DateUtils.toDate("2012-09-30 09:00:00"), zs.getCreate_time());
		// Phones are stored comma-joined, yet a lookup by the second number, 13900000002, still
		// finds contact 11.
		assertEquals("11", db.getRelByContactPhoneNum("13900000002").getContact_id());
		assertEquals("小101", db.getUserByUid("101").getScreen_name());
		assertEquals("备注101", db.getUserByUid("101").getRemark());
		Status post = db.getStatusBysid("5001");
		assertEquals("帖子5001", post.getText());
		// The stored Weibo date text parses back to 1306835215000 ms, the same instant as MAY_31
		// in RulesTest.
		assertEquals(1306835215000L, DateUtils.toDate(post.getCreated_at()).getTime());
		// The pair is the uid followed by the sid, both as strings.
		assertArrayEquals(new String[] { "101", "5001" }, db.getUserIdAndSidByContactId("11"));
		// An empty phone with a matching contact id is enough for a match.
		assertTrue(db.isHaveContactRelation("", "12"));
		assertTrue(db.isHaveWeiboRelation("102"));
		assertFalse(db.isHaveWeiboRelation("999"));
		// Contact 12, updated an hour after 11, comes first.
		assertEquals("12", db.getRelList("1", "").get(0).getContact_id());
		// getRelMap is keyed by uid and gives the contact id.
		assertEquals("11", db.getRelMap("").get(101L));
		assertEquals(2, db.getAllLocalUserList().size());
	}

	@Test
	public void linkedContactsSearchByPinyinLetters() {
		link("1", "张三", "1", 1, 1, 0, 0, "2012-10-01 09:00:00", 0, null);
		link("2", "张三丰", "2", 2, 1, 0, 0, "2012-10-01 09:00:00", 0, null);
		link("3", "李四", "3", 3, 1, 0, 0, "2012-10-01 09:00:00", 0, null);
		link("4", "赵四", "4", 4, 0, 1, 0, "2012-10-01 09:00:00", 0, null); // only recommended

		// "zs" matches the pinyin initials of both 张三 and 张三丰. The padded, upper-case " ZSF "
		// still matches, but only 张三丰.
		assertEquals("[张三, 张三丰]", names(db.searchAllLinkManByName("zs")));
		assertEquals("[张三丰]", names(db.searchAllLinkManByName(" ZSF ")));
		// An empty query lists every hand-linked contact in pinyin order (lisi, zhangsan,
		// zhangsanfeng) and leaves out the recommended-only 赵四.
		assertEquals("[李四, 张三, 张三丰]", names(db.searchAllLinkManByName("")));
	}

	@Test
	public void trendsPageNewestPostFirst() {
		link("1", "一", "1", 1, 1, 0, 0, "2012-10-01 09:00:00", 701, "Sun Sep 30 09:00:00 +0800 2012");
		link("2", "二", "2", 2, 1, 0, 0, "2012-10-01 09:00:00", 702, "Mon Oct 01 10:00:00 +0800 2012");
		link("3", "三", "3", 3, 1, 0, 0, "2012-10-01 09:00:00", 703, "Mon Oct 01 08:00:00 +0800 2012");
		link("4", "四", "4", 4, 1, 0, 0, "2012-10-01 09:00:00", 0, null); // no post yet
		link("5", "五", "5", 5, 0, 1, 0, "2012-10-01 09:00:00", 705, "Tue Oct 02 08:00:00 +0800 2012");

		// 五 is recommended only, with status 0, so four links count.
		assertEquals(4, db.getRelCount());
		// Pages are (start, count) and run newest post first. 二's post is two hours newer than
		// 三's, and 三's is newer than 一's. 四 has no post and comes last.
		assertEquals("[二, 三]", names(db.getRelationPageData(0, 2)));
		assertEquals("[一, 四]", names(db.getRelationPageData(2, 2)));
		// A start past the last row gives an empty list, not null.
		assertTrue(db.getRelationPageData(4, 2).isEmpty());
		assertEquals("帖子702", db.getRelationPageData(0, 1).get(0).getStatus().getText());
	}

	@Test
	public void recommendationsListCountAcceptAndClear() {
		link("1", "王五", "1", 1, 0, 1, 0, "2012-10-02 09:00:00", 0, null);
		link("2", "赵六", "2", 2, 0, 1, 0, "2012-10-01 09:00:00", 0, null);
		link("3", "孙七", "3", 3, 0, 1, 1, "2012-09-01 09:00:00", 0, null); // cleared earlier
		link("4", "周八", "4", 4, 1, 0, 0, "2012-09-01 09:00:00", 0, null); // linked by hand

		List<LinkMan> shown = db.getRecommendInfo();
		// The cleared 孙七 and the hand-linked 周八 are left out. 赵六, updated a day before 王五, comes
		// first.
		assertEquals("[赵六, 王五]", names(shown));
		assertEquals("小2", shown.get(0).getUser().getScreen_name());
		// The count includes the cleared 孙七: three recommendations, of which two are shown.
		assertEquals(3, db.getRecommendCount());
		// Nothing is accepted yet, so getRelCount(1) is 0; accepting 王五 below raises it to 1.
		assertEquals(0, db.getRelCount(1));
		assertEquals(1, db.getRelCount(0));
		assertTrue(db.isHaveRecWeiboRel("1"));
		assertTrue(db.isHaveRecContactRelation("1"));

		Relation accept = db.getRelByContactId("1");
		accept.setStatus(1);
		accept.setUpdate_time(new Date());
		// updateRelation returns the number of rows changed, here 1.
		assertEquals(1, db.updateRelation(accept));
		Relation clear = db.getRelByContactId("2");
		clear.setIs_clear(1);
		db.updateRelation(clear);

		assertEquals(1, db.getRelCount(1));
		// Once accepted, uid 1 no longer counts as a pending recommendation.
		assertFalse(db.isHaveRecWeiboRel("1"));
		// Clearing hides 赵六, while the accepted 王五 stays listed, now with status 1.
		assertEquals("[王五]", names(db.getRecommendInfo()));
		assertEquals(1, db.getRecommendInfo().get(0).getRelation().getStatus());
	}

	@Test
	public void deletedLinkLeavesNoRelationUserOrStatus() {
		link("11", "张三", "13800000001", 101, 1, 0, 0, "2012-10-01 09:00:00", 5001, "Tue May 31 17:46:55 +0800 2011");
		link("12", "李四", "15000000003", 102, 1, 0, 0, "2012-10-01 10:00:00", 5002, "Wed Jun 01 08:00:00 +0800 2011");

		// Deleting user 101 removes one row and leaves relation 11 and post 5001 in place until
		// they are removed below.
		assertEquals(1, db.delWeiboUser("101"));
		assertEquals(102, db.getAllLocalUserList().get(0).getId()); // past the link that lost its user
		assertEquals(1, db.delRelation("11"));
		assertEquals(1, db.delWeiboStatus("5001"));
		// Deleting again changes no row and returns 0.
		assertEquals(0, db.delRelation("11"));

		assertEquals(1, db.getRelCount());
		assertFalse(db.isHaveContactRelation("13800000001", "11"));
		// Missing rows come back as empty objects, not null. The relation's contact id is null,
		// the user's id is 0 and the status text is null, so callers must test these fields rather
		// than the object.
		assertNull(db.getRelByContactId("11").getContact_id());
		assertEquals(0, db.getUserByUid("101").getId());
		assertNull(db.getStatusBysid("5001").getText());
		assertEquals("[李四]", names(db.searchAllLinkManByName("")));
	}

	/**
	 * A relation (created a day before updated) with its Weibo user "小uid" (remark "备注uid"), and
	 * the user's latest post "帖子sid" when sid is not 0.
	 */
	private void link(String contactId, String name, String phones, long uid, int status, int recommend, int cleared,
			String updated, long sid, String postedAt) {
		// The create time is 86400000 ms earlier than this update time, and the sort key is the
		// name's pinyin. A recommended link gets rule 4, any other 0.
		Date update = DateUtils.toDate(updated);
		Relation r = new Relation(contactId, name, phones, Pinyin4jUtil.getPinYin(name), uid, 1,
				new Date(update.getTime() - 86400000L), update, null, 0, status, cleared, recommend, recommend == 1 ? 4 : 0);
		db.saveRelation(r);
		User u = new User(uid, "小" + uid, null, null, null, "http://tp.example/" + uid + ".jpg", null, null, 0, 0, "上海",
				"", "m", 0, 0, 0, 0, "备注" + uid, sid);
		// The user is saved even when sid is 0, so every link has a user.
		db.saveWeiboUser(u);
		// Only a non-zero sid gets a status row, so sid 0 gives a user with no post, as 四 uses in
		// the trends test.
		if (sid != 0) {
			Status s = new Status();
			s.setId(sid);
			s.setText("帖子" + sid);
			s.setCreated_at(postedAt);
			db.saveWeiboStatus(s);
		}
	}

	private static String names(List<LinkMan> list) {
		List<String> names = new ArrayList<String>();
		for (LinkMan m : list) {
			names.add(m.getRelation().getContact_name());
		}
		return names.toString();
	}
}
