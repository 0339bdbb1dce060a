/*
 * Wraps one writable SQLite database and exposes reads and writes over three tables: relation,
 * user and status. A relation row links a phone contact (contact id, name, phone number, sort key)
 * to a third-party user through site_uid, a user row is keyed by uid, and a user points to its
 * latest status through sid. Several reads left-join relation to user to status and fill LinkMan
 * objects from the combined row. Most methods catch exceptions, print the trace and return a
 * default value (a blank object, an empty list, 0 or false) instead of throwing. The constructor
 * opens the connection that every method shares, and Close ends it; no method reopens it.
 */
package com.lanvania.contact.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;
import com.lanvania.contact.utils.DateUtils;
import com.weibo.sdk.android.WeiboException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataHelper {
	/**
	 * Database file name handed to SqliteHelper; changing it points the class at a different file.
	 */
	private static String DB_NAME = "haizhicontacts.db";
	/**
	 * Schema version handed to SqliteHelper together with the file name.
	 */
	private static int DB_VERSION = 11;
	/**
	 * Kept only so Close can close it after the connection.
	 */
	private SqliteHelper dbHelper;
	/**
	 * The single connection used by every query, insert, update and delete in this class; it is
	 * opened in the constructor and is never null afterwards.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Opens the writable database at construction, so each method can use db directly without
	 * checking whether it is open.
	 */
	public DataHelper(Context context) {
		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}
	/**
	 * Closes the connection first and then the helper; once called, every later method works on a
	 * closed database, and those that catch exceptions return their defaults.
	 */
	public void Close(){
		db.close();
		dbHelper.close();
	}
	
	/**
	 * @return -关系表中id的最大值
	 * 
	 * */
	public int getLargeId(){
		// Stays 0 when the table is empty: moveToFirst returns false, getInt then throws, and the
		// catch leaves this value unchanged.
		int id =0;
		Cursor cursor =null;
		try {
			// Sorting by id descending puts the largest id first, so one read of the first row is
			// enough; for ids 3, 7 and 5 the result is 7.
			cursor = db.query("relation", null, null, null, null, null, Relation.ID+" DESC");
			cursor.moveToFirst();
			id= cursor.getInt(cursor.getColumnIndex(Relation.ID));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return id;
	}
	
	
	/**
	 * @param - contactId 联系人ID
	 * @return -本系统中该联系人的信息，没有数据时为空，不为空时为该联系人的信息
	 * 
	 * 
	 * */
	public Relation getRelByContactId(String contactId){
		String whereClause = Relation.CONTACTID+"=?";
		// Created before the query and returned even when nothing matches, so a caller gets a
		// blank Relation rather than null and has to check its fields to detect a miss.
		Relation rel = new Relation();
		Cursor cursor =null;
		try {
			 // If several rows share the contact id, descending id order makes the newest row win.
			 // Unlike getRelList, this lookup does not read update_time.
			 cursor = db.query("relation", null, whereClause, new String[]{contactId}, null, null, Relation.ID+" DESC");
			cursor.moveToFirst();
			rel.setId(cursor.getInt(cursor.getColumnIndex(Relation.ID)));
			rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
			rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
			rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
			rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
			rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
			rel.setSite(cursor.getInt(cursor.getColumnIndex(Relation.SITE)));
			rel.setCreate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.CREATETIME))));
			rel.setSync(cursor.getInt(cursor.getColumnIndex(Relation.SYNC)));
			rel.setSync_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.SYNCTIME))));
			rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));
			rel.setIs_clear(cursor.getInt(cursor.getColumnIndex(Relation.ISCLEAR)));
			rel.setIs_recommend(cursor.getInt(cursor.getColumnIndex(Relation.ISRECOMMEND)));
			rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return rel;
	}
	
	
	/**
	 * @param - phoneNum 联系人电话号码
	 * @return -本系统中该联系人的信息，没有数据时为空，不为空时为该联系人的信息
	 * 
	 * 
	 * */
	public Relation getRelByContactPhoneNum(String phoneNum){
		// Same blank-object rule as getRelByContactId: a missing match still returns a new
		// Relation.
		Relation rel = new Relation();
		Cursor cursor =null;
		
		try {
			 // Substring match: "1234" also matches a stored "0012345", and any % or _ in phoneNum
			 // acts as a wildcard. Among several matches the row with the largest id is used.
			 cursor = db.query("relation", null,
					  Relation.CONTACTPHONENUM + " like ?", new String[]{"%"+phoneNum+"%"}, null, null, Relation.ID+" DESC");
			cursor.moveToFirst();
			rel.setId(cursor.getInt(cursor.getColumnIndex(Relation.ID)));
			rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
			rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
			rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
			rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
			rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
			rel.setSite(cursor.getInt(cursor.getColumnIndex(Relation.SITE)));
			rel.setCreate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.CREATETIME))));
			rel.setSync(cursor.getInt(cursor.getColumnIndex(Relation.SYNC)));
			rel.setSync_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.SYNCTIME))));
			rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));
			rel.setIs_clear(cursor.getInt(cursor.getColumnIndex(Relation.ISCLEAR)));
			rel.setIs_recommend(cursor.getInt(cursor.getColumnIndex(Relation.ISRECOMMEND)));
			rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return rel;
	}

	/**
	 * @param - status 联系人关系状态
	 * @return -本系统中该联系人的MAP，没有数据时为空，不为空时为该联系人的信息
	 * MAP中的key为微博的site_uid，而value中为该微博的联系人ID
	 * 
	 * */
	public Map<Long,String> getRelMap(String status) {
		Map<Long,String>  relMap = new HashMap<Long,String>();
		Cursor cursor =null;
		try {
			// A null or empty status selects every relation; otherwise only rows whose status
			// equals the given text are read.
			if(status!=null&&!status.equals("")){
				String whereClause = Relation.STATUS+"=?";
				cursor = db.query("relation", null, whereClause, new String[]{status}, null, null, Relation.ID+" DESC");
			}else{
				cursor = db.query("relation", null, null, null, null, null, Relation.ID+" DESC");
			}
			cursor.moveToFirst();
			// The loop ends at the first row whose second table column is null, so rows after it
			// are not read even if they hold data.
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				// Rows come in descending id order, so for a repeated site_uid a later put
				// overwrites an earlier one and the lowest-id row wins; if ids 9 and 4 share
				// site_uid 100, the map keeps the contact id of row 4.
				relMap.put(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)), cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return relMap;
	}
	
	
	/**
	 * @param - status 联系人关系状态
	 * @return -本系统中该联系人的信息，没有数据时为空，不为空时为该联系人的信息
	 * 
	 * */
	public List<Relation> getRelList(String status,String contact_name) {
		List<Relation> list = new ArrayList<Relation>();
		Cursor cursor =null;
		try {
			// A non-empty status takes priority, and in that branch contact_name is ignored.
			if(status!=null&&!status.equals("")){
				String whereClause = Relation.STATUS+"=?";
				cursor = db.query("relation", null, whereClause, new String[]{status}, null, null, Relation.UPDATETIME+" DESC");
			}else{
				if(contact_name!=null&&!"".equals(contact_name)){
					// The name filter matches a substring of either the display name or the sort
					// key, so one pattern is bound twice, once for each placeholder.
					String whereClause = Relation.CONTACTNAME+" like ?"+ " or "+Relation.CONTACTSORT_KEY+" like ?";
					String pattern = "%"+contact_name+"%";
					cursor = db.query("relation", null, whereClause, new String[]{pattern, pattern}, null, null, Relation.UPDATETIME+" DESC");
				}else{
					cursor = db.query("relation", null, null, null, null, null, Relation.UPDATETIME+" DESC");
				}
			}
			cursor.moveToFirst();
			// Like getRelMap, reading stops at the first row whose second column is null.
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				Relation rel = new Relation();
				rel.setId(cursor.getInt(cursor.getColumnIndex(Relation.ID)));
				rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
				rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
				rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
				rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
				rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
				rel.setSite(cursor.getInt(cursor.getColumnIndex(Relation.SITE)));
				rel.setCreate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.CREATETIME))));
				// Only this list method and getOftenNewRelList fill update_time; the single-row
				// lookups and getNewRelList leave it unset.
				rel.setUpdate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.UPDATETIME))));
				rel.setSync(cursor.getInt(cursor.getColumnIndex(Relation.SYNC)));
				rel.setSync_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.SYNCTIME))));
				rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));
				rel.setIs_clear(cursor.getInt(cursor.getColumnIndex(Relation.ISCLEAR)));
				rel.setIs_recommend(cursor.getInt(cursor.getColumnIndex(Relation.ISRECOMMEND)));
				rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
				list.add(rel);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return list;
	}

	public List<LinkMan> getRecommendInfo(){
		List<LinkMan> list = new ArrayList<LinkMan>();
		// Keeps recommended relations whose is_clear is not 1, oldest create_time first. A row
		// with a NULL is_clear is also dropped, because NULL != 1 is not true in SQL. The left
		// join keeps relations that have no user row, and their screen name and avatar come back
		// null.
		String sql = "select r.contact_id,r.contact_name,u.screen_name,r.site_uid,r.status,r.march_condition,u.avatar_large from relation as r left join "+
					 "user as u on r.site_uid=u.uid where r.is_recommend = 1 and is_clear != 1 order by r.create_time";
		// This method has no catch, so an error from the query or a column read reaches the
		// caller.
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			LinkMan linkMan = new LinkMan();
			Relation rel = new Relation();
			User user = new User();
			// getColumnIndex looks up result column names, so the Relation and User constants must
			// equal the bare selected names such as contact_id and avatar_large.
			rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
			rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
			rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
			rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));
			rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
			user.setScreen_name(cursor.getString(cursor.getColumnIndex(User.SCREEN_NAME)));
			user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
			linkMan.setRelation(rel);
			linkMan.setUser(user);
			list.add(linkMan);
		}
		if(cursor != null){
			cursor.close();
		}
		return  list;
	}
	
	/**
	 * @param - 筛选条件
	 * @return -根据昵称查找出的结果，没有数据时为空，不为空时为该联系人的信息
	 * 
	 * */
	public List<LinkMan> searchAllLinkManByName(String contact_name){
		List<LinkMan> list = new ArrayList<LinkMan>();
		StringBuilder sql = new StringBuilder();
		String[] args = null;
		// Only a non-null, non-empty name adds the sort-key filter; either way only relations with
		// status 1 are returned.
		if(contact_name!=null&&!"".equals(contact_name)){
			sql.append("select r.contact_id,r.contact_phone_num,r.contact_name,r.contact_sort_key,r.site_uid,u.avatar_large,u.location,u.description,u.gender ,s.sid from ")
						.append("relation as r left join ")
						.append("user as u on r.site_uid=u.uid left join ")
						.append("status as s on u.sid=s.sid"+" where r.status = 1")
						.append(" and r.contact_sort_key like ?");
			// every character of the name may be followed by any other characters
			StringBuilder pattern = new StringBuilder("%");
			// Splitting on the empty string yields one piece per character, so "zs" becomes
			// "%z%s%" and matches a sort key such as "zhang san". A name made only of spaces trims
			// to "", which gives the pattern "%%" and matches every non-null sort key.
			String[] nameChars = contact_name.trim().split("");
			for(String charName:nameChars){
				pattern.append(charName+"%");
			}
			args = new String[]{pattern.toString()};
			// Ordering by upper() sorts sort keys without regard to letter case, so "abc" and
			// "ABC" group together.
			sql.append(" order by upper(r.contact_sort_key)");
		}else{
			sql.append("select r.contact_id,r.contact_phone_num,r.contact_name,r.contact_sort_key,r.site_uid,u.avatar_large,u.location,u.description,u.gender ,s.sid from ")
						.append("relation as r left join ")
						.append("user as u on r.site_uid=u.uid left join ")
						.append("status as s on u.sid=s.sid"+" where r.status = 1")
						.append(" order by upper(r.contact_sort_key)");
		}
		// args stays null on the unfiltered branch, which matches the SQL having no placeholder.
		Cursor cursor = db.rawQuery(sql.toString(), args);
		while(cursor.moveToNext()){
			LinkMan linkMan = new LinkMan();
			Relation rel = new Relation();
			User user = new User();
			Status status = new Status();
			rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
			rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
			rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
			rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
			rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
			user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
			user.setLocation(cursor.getString(cursor.getColumnIndex(User.LOCATION)));
			user.setDescription(cursor.getString(cursor.getColumnIndex(User.DESCRIPTION)));
			user.setGender(cursor.getString(cursor.getColumnIndex(User.GENDER)));
			// The status object carries only its sid here; text and time are not selected by this
			// query.
			status.setId(cursor.getLong(cursor.getColumnIndex(Status.SID)));
			linkMan.setRelation(rel);
			linkMan.setUser(user);
			linkMan.setStatus(status);
			list.add(linkMan);
		}
		if(cursor != null){
			cursor.close();
		}
		return  list;
	}
	
	
	/**
	 * @param - firstResult 起始行, maxResult 查询条数
	 * @return -分页的每一页中的数据
	 * 
	 * */
	public List<LinkMan> getRelationPageData(int firstResult,int maxResult){
		List<LinkMan> list = new ArrayList<LinkMan>();
		// Pages contacts with status 1 by the time of their latest status, newest first. SQLite
		// treats NULL as smaller than any value, so contacts with no status row sort after all the
		// others in this descending order.
		String sql ="select r.contact_id,r.contact_name,r.site_uid,u.avatar_large,s.text,s.created_at from "
			+"relation as r left join "+
			"user as u on r.site_uid=u.uid left join "+
			"status as s on u.sid=s.sid"+" where r.status = 1 order by s.created_at desc limit ?,?";
		// SQLite reads "limit ?,?" as offset then count: firstResult 20 with maxResult 10 returns
		// rows 21 to 30 of the ordering.
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(firstResult),String.valueOf(maxResult)});
		while(cursor.moveToNext()){
			LinkMan linkMan = new LinkMan();
			Relation rel = new Relation();
			User user = new User();
			Status status = new Status();
			rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
			rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
			rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
			user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
			status.setText(cursor.getString(cursor.getColumnIndex(Status.TEXT)));
			status.setCreated_at(cursor.getString(cursor.getColumnIndex(Status.CREATED_AT)));
			linkMan.setRelation(rel);
			linkMan.setUser(user);
			linkMan.setStatus(status);
			list.add(linkMan);
		}
		if(cursor != null){
			cursor.close();
		}
		return  list;
	}
	
	/**
	 * @param - status 联系人关系状态
	 * @return -本系统中联系人ID的列表，没有数据时为空
	 * 
	 * */
	public List<String> getRelContactIdList(String status) {
		List<String> list = new ArrayList<String>();
		Cursor cursor =null;
		try {
			// Same status rule as getRelMap: null or empty reads every row.
			if(status!=null&&!status.equals("")){
				String whereClause = Relation.STATUS+"=?";
				cursor = db.query("relation", null, whereClause, new String[]{status}, null, null, Relation.ID+" DESC");
			}else{
				cursor = db.query("relation", null, null, null, null, null, Relation.ID+" DESC");
			}
			cursor.moveToFirst();
			// Stops at the first row whose second column is null, the same as the other list
			// readers.
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				list.add(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * @return -状态为1的关系的总数
	 * 
	 * */
	public int getRelCount(){
		int count=0;
		Cursor cursor =null;
		try {
			// Counts only status 1 and ignores is_recommend.
			String sql = "select count(*) from relation where status = 1";
			cursor = db.rawQuery(sql, null);
			// A count(*) query always yields exactly one row, so the if is only a guard; the catch
			// path leaves count at 0.
			if(cursor.moveToNext())
				count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return count;
	}
	public int getRelCount(int is_recommend){
		int count=0;
		Cursor cursor =null;
		try {
			// The int is concatenated straight into the SQL; being an int it can only add digits
			// and a sign. Status 1 is also required, so getRelCount(1) can be smaller than
			// getRecommendCount.
			String sql = "select count(*) from relation where is_recommend ="+is_recommend+" and status = 1 ";
			cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext())
				count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return count;
	}
	
	public int getRecommendCount(){
		int count=0;
		Cursor cursor =null;
		try {
			// Counts recommended rows whatever their status or is_clear value, so it can exceed
			// both getRelCount(1) and the size of getRecommendInfo's list.
			String sql = "select count(*) from relation where is_recommend = 1";
			cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext())
				count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return count;
	}
	
	/**
	 * @param - status 联系人关系状态
	 * @return -本系统中该联系人的信息，没有数据时为空，不为空时为该联系人的信息
	 * 
	 * */
	public List<Relation> getNewRelList(String id,String status) {
		List<Relation> list = new ArrayList<Relation>();
		Cursor cursor =null;
		try {
			if(status!=null&&!status.equals("")){
				// Returns only rows whose id is greater than the given id, newest first: with ids
				// 1 to 10 and id "7", the list holds 10, 9 and 8.
				String whereClause = Relation.STATUS+"=? And "+Relation.ID+">?";
				cursor = db.query("relation", null, whereClause, new String[]{status, id}, null, null, Relation.ID+" DESC");
			}else{
				// Without a status, the id bound is the only filter.
				String whereClause = Relation.ID+">?";
				cursor = db.query("relation", null, whereClause, new String[]{id}, null, null, Relation.ID+" DESC");
			}
			cursor.moveToFirst();
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				Relation rel = new Relation();
				rel.setId(cursor.getInt(cursor.getColumnIndex(Relation.ID)));
				rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
				rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
				rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
				rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
				rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
				rel.setSite(cursor.getInt(cursor.getColumnIndex(Relation.SITE)));
				rel.setCreate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.CREATETIME))));
				rel.setSync(cursor.getInt(cursor.getColumnIndex(Relation.SYNC)));
				rel.setSync_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.SYNCTIME))));
				rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));			rel.setIs_clear(cursor.getInt(cursor.getColumnIndex(Relation.ISCLEAR)));
				rel.setIs_recommend(cursor.getInt(cursor.getColumnIndex(Relation.ISRECOMMEND)));
				rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
				list.add(rel);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return list;
	}
	
	
	/**
	 * @param -updateDate 最后更新时间
	 * @return -比updateDate这个时间后，有更新的，没有数据时为空
	 * 
	 * */
	public List<Relation> getOftenNewRelList(Date updateDate,String status) {
		List<Relation> list = new ArrayList<Relation>();
		Cursor cursor =null;
		try {
				// There is no branch for an empty status, so status has to be given. update_time
				// is compared against DateUtils.formatter output, the same formatter saveRelation
				// and updateRelation use to write that column.
				String whereClause = Relation.STATUS+"=? And "+Relation.UPDATETIME+">?";
				cursor = db.query("relation", null, whereClause, new String[]{status, DateUtils.formatter(updateDate)}, null, null, Relation.UPDATETIME+" DESC");
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				Relation rel = new Relation();
				rel.setId(cursor.getInt(cursor.getColumnIndex(Relation.ID)));
				rel.setContact_id(cursor.getString(cursor.getColumnIndex(Relation.CONTACTID)));
				rel.setContact_name(cursor.getString(cursor.getColumnIndex(Relation.CONTACTNAME)));
				rel.setContact_phone_num(cursor.getString(cursor.getColumnIndex(Relation.CONTACTPHONENUM)));
				rel.setContact_sort_key(cursor.getString(cursor.getColumnIndex(Relation.CONTACTSORT_KEY)));
				rel.setSite_uid(cursor.getLong(cursor.getColumnIndex(Relation.SITEUID)));
				rel.setSite(cursor.getInt(cursor.getColumnIndex(Relation.SITE)));
				rel.setCreate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.CREATETIME))));
				rel.setUpdate_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.UPDATETIME))));
				rel.setSync(cursor.getInt(cursor.getColumnIndex(Relation.SYNC)));
				rel.setSync_time(DateUtils.toDate(cursor.getString(cursor.getColumnIndex(Relation.SYNCTIME))));
				rel.setStatus(cursor.getInt(cursor.getColumnIndex(Relation.STATUS)));			rel.setIs_clear(cursor.getInt(cursor.getColumnIndex(Relation.ISCLEAR)));
				rel.setIs_recommend(cursor.getInt(cursor.getColumnIndex(Relation.ISRECOMMEND)));
				rel.setMarch_condition(cursor.getInt(cursor.getColumnIndex(Relation.MARCHCONDITION)));
				list.add(rel);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return list;
	}
	
	
	/**
	 * @param - phoneNum 联系人电话号码, contactId 联系人ID
	 * @return -本系统中是否有该用户的联系信息
	 * 
	 * */
	public boolean isHaveContactRelation(String phoneNum, String contactId) {
		boolean found = false;
		Cursor cursor =null;
		try {
			// The phone number takes priority; the contact id is used only when the phone number
			// is null or empty.
			if(phoneNum!=null&&!phoneNum.equals("")){
				 cursor = db.query("relation", null,
						  Relation.CONTACTPHONENUM + " like ?", new String[]{"%"+phoneNum+"%"}, null, null, null);
			}else{
				 // The bound contactId has no wildcards added, so apart from any % or _ it
				 // contains this matches the whole value.
				 String whereClause = Relation.CONTACTID + " like ?";
				 cursor = db.query("relation", null, whereClause, new String[]{contactId}, null, null, null);
			}
			// true when at least one row exists; any failure along the way leaves found as false.
			found = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return found;
	}
	
	/**
	 * @param - siteUid 第三方平台的用户ID
	 * @return -本系统中是否有该用户的联系信息
	 * 
	 * */
	public boolean isHaveWeiboRelation(String siteUid) {
		boolean found = false;
		Cursor cursor =null;
		try {
				String whereClause = Relation.SITEUID+"=?";
				// Exact match on site_uid with no status or recommendation filter.
				cursor = db.query("relation", null, whereClause, new String[]{siteUid}, null, null, null);
			found = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return found;
	}
	
	/**
	 * @param - siteUid 第三方平台的用户ID
	 * @return -本系统中是否有该用户的推荐联系信息
	 * 
	 * */
	public boolean isHaveRecWeiboRel(String siteUid) {
		boolean found = false;
		Cursor cursor =null;
		// Finds a relation for this third-party user that is marked recommended and still has
		// status 0.
		String whereClause = Relation.SITEUID+"=?" +" and "+Relation.ISRECOMMEND+"=1"+" and "+Relation.STATUS+" = 0";
		try {
				cursor = db.query("relation", null, whereClause, new String[]{siteUid}, null, null, null);
			found = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return found;
	}
	
	public boolean isHaveRecContactRelation(String contactId){
		boolean found = false;
		Cursor cursor =null;
		// Same test as isHaveRecWeiboRel, keyed by contact id instead of site_uid.
		String whereClause = Relation.CONTACTID+"= ?" +" and "+Relation.STATUS+" = 0"+" and "+Relation.ISRECOMMEND+"=1";
		try {
				cursor = db.query("relation", null, whereClause, new String[]{contactId}, null, null, null);
			found = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return found;
	}
	/**
	 * @param Relation
	 * @return- 返回新插入的系统用户 和 第三方平台的用户的对应关系的行ID
	 * */
	public Long saveRelation(Relation rel){
		// Every column except id is written; the three date fields are turned into text by
		// DateUtils.formatter.
		ContentValues values = new ContentValues();
		values.put(Relation.CONTACTID, rel.getContact_id());
		values.put(Relation.CONTACTNAME, rel.getContact_name());
		values.put(Relation.CONTACTPHONENUM, rel.getContact_phone_num());
		values.put(Relation.CONTACTSORT_KEY, rel.getContact_sort_key());
		values.put(Relation.SITEUID, rel.getSite_uid());
		values.put(Relation.SITE, rel.getSite());
		values.put(Relation.CREATETIME, DateUtils.formatter(rel.getCreate_time()));
		values.put(Relation.UPDATETIME, DateUtils.formatter(rel.getUpdate_time()));
		values.put(Relation.SYNCTIME, DateUtils.formatter(rel.getSync_time()));
		values.put(Relation.SYNC, rel.getSync());
		values.put(Relation.STATUS, rel.getStatus());
		values.put(Relation.ISCLEAR, rel.getIs_clear());
		values.put(Relation.ISRECOMMEND, rel.getIs_recommend());
		values.put(Relation.MARCHCONDITION, rel.getMarch_condition());
		Long id = 0l;
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be inserted;
			// an exception leaves the 0 set above.
			id = db.insert("relation", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	/**
	 * @param Relation
	 * @return -修改联系人和微博的对应关系
	 * */
	public int updateRelation(Relation rel){
		// Rewrites every column from rel, create_time included, so fields the caller left unset
		// overwrite the stored ones.
		ContentValues values = new ContentValues();
		values.put(Relation.CONTACTID, rel.getContact_id());
		values.put(Relation.CONTACTNAME, rel.getContact_name());
		values.put(Relation.CONTACTPHONENUM, rel.getContact_phone_num());
		values.put(Relation.CONTACTSORT_KEY, rel.getContact_sort_key());
		values.put(Relation.SITEUID, rel.getSite_uid());
		values.put(Relation.SITE, rel.getSite());
		values.put(Relation.CREATETIME, DateUtils.formatter(rel.getCreate_time()));
		values.put(Relation.UPDATETIME, DateUtils.formatter(rel.getUpdate_time()));
		values.put(Relation.SYNCTIME, DateUtils.formatter(rel.getSync_time()));
		values.put(Relation.SYNC, rel.getSync());
		values.put(Relation.STATUS, rel.getStatus());
		values.put(Relation.ISCLEAR, rel.getIs_clear());
		values.put(Relation.ISRECOMMEND, rel.getIs_recommend());
		values.put(Relation.MARCHCONDITION, rel.getMarch_condition());
		int rowCount = 0;
		// Rows are found by the contact id and site_uid taken from rel itself, so this cannot move
		// a row to a new contact id or site_uid: the where clause would look for the new pair and
		// update nothing.
		String whereClause=Relation.CONTACTID +"=? and "+Relation.SITEUID+"=?";
		try {
			// The result is the number of rows changed; 0 means no row had that contact id and
			// site_uid pair or the update failed.
			rowCount = db.update("relation", values, whereClause, new String[]{rel.getContact_id(),String.valueOf(rel.getSite_uid())});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("UpdateUserInfo",String.valueOf(rowCount));
		return rowCount;
	}
	
	/**
	 * @param contactId
	 * @return- 返回删除的对应关系的项数
	 * */
	
	public int delRelation(String contactId){
		int rowCount=0;
		try {
			// Removes every relation with this contact id, whatever its site_uid, and returns how
			// many rows went.
			rowCount = db.delete("relation", Relation.CONTACTID+" = ?", new String[]{contactId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("delRelation",String.valueOf(rowCount));
		return rowCount;
	}
	
	/**
	 * @param-ContactId通讯录ID
	 * 
	 * @return-SiteUId 第三方平台的用户ID和status的ID
	 */
	public String[] getUserIdAndSidByContactId(String ContactId){
		// Slot 0 receives site_uid and slot 1 receives sid; both stay null when no relation
		// matches, and slot 1 alone is null when the relation has no user or status row.
		String[] idStr = new String[2];
		String sql = "select r.site_uid,s.sid from relation as r left join "+
		"user as u on r.site_uid=u.uid left join "+
		"status as s on u.sid=s.sid "+"where r.contact_id = ?";
		Cursor cursor =null;
		try {
				// If a contact has several relations, the first row SQLite returns is used, since
				// the query has no ORDER BY.
				cursor = db.rawQuery(sql, new String[]{ContactId});
				cursor.moveToFirst();
				idStr[0]=cursor.getString(cursor.getColumnIndex("site_uid"));
				idStr[1]=cursor.getString(cursor.getColumnIndex("sid"));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return idStr;
	}
	
	
	/**
	 * @param uid 第三方网站上用户的ID
	 * @return  返回第三方网站上的用户的信息
	 **/
	public User getUserByUid(String uid){
		String whereClause = User.UID+"=?";
		// Returned blank when no row matches, as with the relation lookups.
		User user = new User();
		Cursor cursor =null;
		try {
			 // Descending local id means the most recently inserted row wins when one uid appears
			 // more than once.
			 cursor = db.query("user", null, whereClause, new String[]{uid}, null, null, User.ID+" DESC");
			cursor.moveToFirst();
			// The object's id is filled from the uid column, not from the table's own id column;
			// saveWeiboUser writes it back the same way.
			user.setId(cursor.getLong(cursor.getColumnIndex(User.UID)));
			user.setScreen_name(cursor.getString(cursor.getColumnIndex(User.SCREEN_NAME)));
			user.setLocation(cursor.getString(cursor.getColumnIndex(User.LOCATION)));
			user.setDescription(cursor.getString(cursor.getColumnIndex(User.DESCRIPTION)));
			user.setGender(cursor.getString(cursor.getColumnIndex(User.GENDER)));
			user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
			user.setUser_img_path(cursor.getString(cursor.getColumnIndex(User.USER_IMG_PATH)));
			user.setFavourites_count(cursor.getInt(cursor.getColumnIndex(User.FAVOURITES_COUNT)));
			user.setFollowers_count(cursor.getInt(cursor.getColumnIndex(User.FOLLOWERS_COUNT)));
			user.setStatuses_count(cursor.getInt(cursor.getColumnIndex(User.STATUSES_COUNT)));
			user.setRemark(cursor.getString(cursor.getColumnIndex(User.REMARK)));
			user.setSid(cursor.getLong(cursor.getColumnIndex(User.SID)));
			user.setThird_type(cursor.getInt(cursor.getColumnIndex(User.THIRD_TYPE)));
			user.setTag(cursor.getString(cursor.getColumnIndex(User.TAG)));
			user.setEmail(cursor.getString(cursor.getColumnIndex(User.EMAIL)));
			user.setCompany(cursor.getString(cursor.getColumnIndex(User.COMPANY)));
			user.setSchool_name(cursor.getString(cursor.getColumnIndex(User.SCHOOL_NAME)));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return user;
	}
	
	
	/**
	 * @return- 返回所有的在第三方网站的上的用户
	 * */
	public List<User> getAllUserList(){
		List<User> userList = new ArrayList<User>();
		// The query runs before the try, so an error here reaches the caller rather than being
		// caught.
		Cursor cursor = db.query("user", null, null, null, null, null, User.ID+" DESC");
		try {
			cursor.moveToFirst();
			// Stops at the first row whose second column is null, so later users are not listed.
			while(!cursor.isAfterLast()&&cursor.getString(1)!=null){
				User user = new User();
				user.setId(cursor.getLong(cursor.getColumnIndex(User.UID)));
				user.setScreen_name(cursor.getString(cursor.getColumnIndex(User.SCREEN_NAME)));
				user.setLocation(cursor.getString(cursor.getColumnIndex(User.LOCATION)));
				user.setDescription(cursor.getString(cursor.getColumnIndex(User.DESCRIPTION)));
				user.setGender(cursor.getString(cursor.getColumnIndex(User.GENDER)));
				user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
				user.setUser_img_path(cursor.getString(cursor.getColumnIndex(User.USER_IMG_PATH)));
				user.setFavourites_count(cursor.getInt(cursor.getColumnIndex(User.FAVOURITES_COUNT)));
				user.setFollowers_count(cursor.getInt(cursor.getColumnIndex(User.FOLLOWERS_COUNT)));
				user.setStatuses_count(cursor.getInt(cursor.getColumnIndex(User.STATUSES_COUNT)));
				user.setRemark(cursor.getString(cursor.getColumnIndex(User.REMARK)));
				user.setSid(cursor.getLong(cursor.getColumnIndex(User.SID)));
				user.setThird_type(cursor.getInt(cursor.getColumnIndex(User.THIRD_TYPE)));
				user.setTag(cursor.getString(cursor.getColumnIndex(User.TAG)));
				user.setEmail(cursor.getString(cursor.getColumnIndex(User.EMAIL)));
				user.setCompany(cursor.getString(cursor.getColumnIndex(User.COMPANY)));
				user.setSchool_name(cursor.getString(cursor.getColumnIndex(User.SCHOOL_NAME)));
				userList.add(user);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return userList;
	}
	
	/**
	 * @return- 返回所有的本地的在第三方网站的上的用户
	 * */
	public List<User> getAllLocalUserList(){
		List<User> userList = new ArrayList<User>();
		// The columns are named one by one so that column 1 is u.uid, which the loop below tests.
		// Only relations with status 1 are joined.
		String sql = "select u.id,u.uid,u.screen_name,u.url,u.profile_image_url,u.user_img_path,u.avatar_large,u.name_pinyin"+
					",u.name,u.province,u.city,u.location,u.description,u.gender,u.followers_count,u.friends_count"+
					",u.statuses_count,u.favourites_count,u.third_type,u.email,u.tag,u.company,u.school_name"+
					",u.sid,u.remark from relation as r left join "+
					"user as u on r.site_uid=u.uid "+"where r.status = 1";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			cursor.moveToFirst();
			// Column 1 here is u.uid; a relation that has no matching user row is skipped. A user
			// linked from two relations is listed twice.
			while(!cursor.isAfterLast()){
				if(cursor.getString(1)==null){
					cursor.moveToNext();
					continue;
				}
				User user = new User();
				user.setId(cursor.getLong(cursor.getColumnIndex(User.UID)));
				user.setScreen_name(cursor.getString(cursor.getColumnIndex(User.SCREEN_NAME)));
				user.setLocation(cursor.getString(cursor.getColumnIndex(User.LOCATION)));
				user.setDescription(cursor.getString(cursor.getColumnIndex(User.DESCRIPTION)));
				user.setGender(cursor.getString(cursor.getColumnIndex(User.GENDER)));
				user.setAvatar_large(cursor.getString(cursor.getColumnIndex(User.AVATAR_LARGE)));
				user.setUser_img_path(cursor.getString(cursor.getColumnIndex(User.USER_IMG_PATH)));
				user.setFavourites_count(cursor.getInt(cursor.getColumnIndex(User.FAVOURITES_COUNT)));
				user.setFollowers_count(cursor.getInt(cursor.getColumnIndex(User.FOLLOWERS_COUNT)));
				user.setStatuses_count(cursor.getInt(cursor.getColumnIndex(User.STATUSES_COUNT)));
				user.setRemark(cursor.getString(cursor.getColumnIndex(User.REMARK)));
				user.setSid(cursor.getLong(cursor.getColumnIndex(User.SID)));
				user.setThird_type(cursor.getInt(cursor.getColumnIndex(User.THIRD_TYPE)));
				user.setTag(cursor.getString(cursor.getColumnIndex(User.TAG)));
				user.setEmail(cursor.getString(cursor.getColumnIndex(User.EMAIL)));
				user.setCompany(cursor.getString(cursor.getColumnIndex(User.COMPANY)));
				user.setSchool_name(cursor.getString(cursor.getColumnIndex(User.SCHOOL_NAME)));
				userList.add(user);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return userList;
	}
	
	
	/**
	 * @param user
	 * @return- 添加一个在第三方网站的上的用户
	 */
	public Long saveWeiboUser(User user){
		ContentValues values = new ContentValues();
		// uid is taken from the user's id, mirroring the reads; the table's own id column is left
		// for the database to fill.
		values.put(User.UID, user.getId());
	    values.put(User.SCREEN_NAME, user.getScreen_name());
        values.put(User.URL, user.getUrl());
	    values.put(User.PROFILE_IMAGE_URL, user.getProfile_image_url());
	    values.put(User.USER_IMG_PATH, user.getUser_img_path());
        values.put(User.AVATAR_LARGE, user.getAvatar_large());
        values.put(User.NAME_PINYIN, user.getName_pinyin());
        values.put(User.NAME, user.getName());
        values.put(User.PROVINCE, user.getProvince());
        values.put(User.CITY, user.getCity());
        values.put(User.LOCATION, user.getLocation());
        values.put(User.DESCRIPTION, user.getDescription());
        values.put(User.GENDER, user.getGender());
        values.put(User.FOLLOWERS_COUNT, user.getFollowers_count());
        values.put(User.FRIENDS_COUNT, user.getFriends_count());
        values.put(User.STATUSES_COUNT, user.getStatuses_count());
        values.put(User.FAVOURITES_COUNT, user.getFavourites_count());
        values.put(User.REMARK, user.getRemark());
        values.put(User.SID, user.getSid());
        values.put(User.THIRD_TYPE, user.getThird_type());
        values.put(User.TAG, user.getTag());
        values.put(User.EMAIL, user.getEmail());
        values.put(User.COMPANY, user.getCompany());
        values.put(User.SCHOOL_NAME, user.getSchool_name());
		Long id=0l;
		try {
			// Returns the new row id, -1 if insert reports a failure, or 0 if an exception is
			// thrown.
			id= db.insert("user", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	
	/**
	 *@param user
	 *@return-修改第三方网站上的用户的信息
	 * */
	public int updateWeiboUser(User user){
		ContentValues values = new ContentValues();
 		// Every column is rewritten, uid included; since the where clause uses the same id, the
 		// uid itself never changes.
 		values.put(User.UID, user.getId());
 	    values.put(User.SCREEN_NAME, user.getScreen_name());
         values.put(User.URL, user.getUrl());
 	    values.put(User.PROFILE_IMAGE_URL, user.getProfile_image_url());
 	    values.put(User.USER_IMG_PATH, user.getUser_img_path());
         values.put(User.AVATAR_LARGE, user.getAvatar_large());
         values.put(User.NAME_PINYIN, user.getName_pinyin());
         values.put(User.NAME, user.getName());
         values.put(User.PROVINCE, user.getProvince());
         values.put(User.CITY, user.getCity());
         values.put(User.LOCATION, user.getLocation());
         values.put(User.DESCRIPTION, user.getDescription());
         values.put(User.GENDER, user.getGender());
         values.put(User.FOLLOWERS_COUNT, user.getFollowers_count());
         values.put(User.FRIENDS_COUNT, user.getFriends_count());
         values.put(User.STATUSES_COUNT, user.getStatuses_count());
         values.put(User.FAVOURITES_COUNT, user.getFavourites_count());
         values.put(User.REMARK, user.getRemark());
         values.put(User.SID, user.getSid());
         values.put(User.THIRD_TYPE, user.getThird_type());
         values.put(User.TAG, user.getTag());
         values.put(User.EMAIL, user.getEmail());
         values.put(User.COMPANY, user.getCompany());
         values.put(User.SCHOOL_NAME, user.getSchool_name());
         int rowCount = 0;
         String whereClause=User.UID+"=?";
         try {
        	 // Matches on uid; 0 means no stored user has that uid.
        	 rowCount = db.update("user", values, whereClause, new String[]{String.valueOf(user.getId())});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("UpdateUserInfo",String.valueOf(rowCount));
		return rowCount;
	}
	
	
	/**
	 * @param uid 第三方网站上用户的ID
	 * @return-删除该第三方网站上用户的信息
	 * */
	public int delWeiboUser(String uid){
		int rowCount=0;
		String whereClause = User.UID+" = ?";
		try {
			// Deletes every user row with this uid; relations and statuses that point to it are
			// left as they are.
			rowCount = db.delete("user", whereClause, new String[]{uid});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("delweibouser",String.valueOf(rowCount));
		return rowCount;
	}
	
	/**
	 * @param sid 微博状态的ID
	 * @return  返回第三方网站上的用户的最近一次的消息的信息
	 **/
	public Status getStatusBysid(String sid){
		String whereClause = Status.SID+"=?";
		Status status = new Status();
		Cursor cursor =null;
		try {
			 // No ORDER BY, so with a repeated sid whichever row SQLite returns first is used;
			 // with no match a blank Status is returned.
			 cursor = db.query("status", null, whereClause, new String[]{sid}, null, null, null);
			cursor.moveToFirst();
			status.setId(cursor.getLong(cursor.getColumnIndex(Status.SID)));
			status.setText(cursor.getString(cursor.getColumnIndex(Status.TEXT)));
			status.setCreated_at(cursor.getString(cursor.getColumnIndex(Status.CREATED_AT)));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor != null){
				try {
					cursor.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return status;
	}
	
	
	/**
	 * @param status
	 * @return- 添加一个在第三方网站的上的用户的最近一次的信息的信息
	 * 
	 */
	public Long saveWeiboStatus(Status status){
		ContentValues values = new ContentValues();
		values.put(Status.SID, status.getId());
	    values.put(Status.TEXT, status.getText());
	    // The stored time is parsed with the pattern "EEE MMM dd HH:mm:ss z yyyy" and written back
	    // through DateUtils.formatter, so the status table holds the same text format as the
	    // relation dates. This conversion runs before the try.
	    values.put(Status.CREATED_AT, DateUtils.formatter(DateUtils.parseDate(status.getCreated_at(), "EEE MMM dd HH:mm:ss z yyyy")));
		Long id = 0l;
		try {
			id= db.insert("status", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 *@param status
	 *@return-修改第三方网站上的用户的最新的一条消息的信息
	 * */
	public int updateWeiboStatus(Status status) throws WeiboException{
		ContentValues values = new ContentValues();
		values.put(Status.SID, status.getId());
	    values.put(Status.TEXT, status.getText());
	    // Same conversion as saveWeiboStatus, done before the try.
	    values.put(Status.CREATED_AT, DateUtils.formatter(DateUtils.parseDate(status.getCreated_at(), "EEE MMM dd HH:mm:ss z yyyy")));
        int rowCount = 0;
        String whereClause=Status.SID+" = ?";
        try {
       	 // Matches on sid and rewrites sid, text and created_at; 0 means no status row had that
       	 // sid.
       	 rowCount = db.update("status", values, whereClause, new String[]{String.valueOf(status.getId())});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("UpdateWeiboStatus",String.valueOf(rowCount));
		return rowCount;
	}
	
	
	/**
	 * @param sid 微博状态的ID
	 * @return-删除该第三方网站上用户的状态信息
	 * */
	public int delWeiboStatus(String sid){
		int rowCount=0;
		String whereClause = Status.SID+" = ?";
		try {
			// Deletes by sid only; a user row whose sid points here keeps that value.
			rowCount = db.delete("status", whereClause, new String[]{sid});
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("delWeiboStatus",String.valueOf(rowCount));
		return rowCount;
	}
}
