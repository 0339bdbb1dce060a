/*
 * Defines the app's local SQLite schema of five tables: relation, user, status, cgroup and the
 * cgroup_user link table. SQLiteOpenHelper calls onCreate when the database file is first created
 * and onUpgrade when the version passed to the constructor is higher than the stored one.
 * onUpgrade drops every table and rebuilds it by calling onCreate again. updateColumn is a
 * separate helper that sends the same ALTER statement to all five tables in turn.
 */
package com.lanvania.contact.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvania.contact.model.Cgroup;
import com.lanvania.contact.model.CgroupUser;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.model.User;

public class SqliteHelper extends SQLiteOpenHelper {

	/**
	 * These names are shared by the CREATE, DROP and ALTER statements below, so renaming one here
	 * renames the table everywhere in this helper.
	 */
	public static final String TB_NAME = "relation"; // 数据库表名
	public static final String USERTB_NAME = "user"; // 数据库表名
	public static final String STATUSTB_NAME = "status"; // 数据库表名
	public static final String CGROUPTB_NAME = "cgroup"; // 数据库表名 -分组表
	public static final String GROUP_USER_TB_NAME = "cgroup_user"; // 数据库表名
	// -分组好友关联表
	 

	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The version number decides whether onUpgrade runs, so raising it wipes all stored data
		// through the drop-and-recreate below.
		super(context, name, factory, version);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so this is also safe to call from onUpgrade after the
	 * drops. Column names come from the model classes' constants, so the models and the schema
	 * must stay in step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表
		// relation 人际关系表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_NAME + "("
				+ Relation.ID + " integer primary key AUTOINCREMENT ,"
				+ Relation.CONTACTID + " varchar(15) not null ,"
				+ Relation.CONTACTNAME + " varchar(50) ,"
				+ Relation.CONTACTPHONENUM + " varchar(50) ,"
				+ Relation.CONTACTSORT_KEY	+ " varchar(20) ,"
				+ Relation.SITEUID + " long not null ,"
				+ Relation.SITE + " integer not null ,"
				+ Relation.CREATETIME + " datetime ,"
				+ Relation.UPDATETIME + " datetime ," + Relation.SYNC
				+ " integer ," + Relation.STATUS + " integer ,"
				+ Relation.ISCLEAR + " integer ," + Relation.ISRECOMMEND + " integer ,"
				+ Relation.MARCHCONDITION + " integer ," + Relation.ISSYNC + " integer ," + Relation.SYNCTIME + " datetime )");
		// user 好友信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ USERTB_NAME
				+ "("
				+ User.ID
				+ " integer primary key AUTOINCREMENT ,"
				+ User.UID
				+ " long not null ,"
				+ User.SCREEN_NAME
				+ " varchar(50) ,"
				+ User.URL
				+ " varchar(200) ,"
				+ User.PROFILE_IMAGE_URL
				+ " varchar(200) ,"
				+ User.USER_IMG_PATH
				+ " varchar(200) ,"
				+ User.AVATAR_LARGE
				+ " varchar(200) ,"
				+ User.NAME_PINYIN
				+ " varchar(50) ,"
				+ User.NAME
				+ " varchar(50) ,"
				+ User.PROVINCE
				+ " integer ,"
				+ User.CITY
				+ " integer ,"
				+ User.LOCATION
				+ " varchar(200) ,"
				+ User.DESCRIPTION
				+ " varchar(300) ,"
				+ User.GENDER
				+ " varchar(4) ,"
				+ User.FOLLOWERS_COUNT
				+ " integer ,"
				+ User.FRIENDS_COUNT
				+ " integer ,"
				+ User.STATUSES_COUNT
				+ " integer ,"
				+ User.FAVOURITES_COUNT
				+ " integer ,"
				+ User.THIRD_TYPE
				+ " integer ," + User.EMAIL
				+ " varchar(100) ," + User.TAG
				+ " varchar(300) ," + User.COMPANY
				+ " varchar(100) ," + User.SCHOOL_NAME
				+ " varchar(100) ," + User.SID + " long ,"
						+ User.REMARK + " varchar(50) )");
		// status表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + STATUSTB_NAME + "("
				+ Status.ID + " integer primary key AUTOINCREMENT ,"
				+ Status.SID + " long not null ," + Status.TEXT
				+ " varchar(300) ," + Status.CREATED_AT + " datetime )");
		//cgroup表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CGROUPTB_NAME + "("
				+ Cgroup.CGROUP_ID + " integer primary key AUTOINCREMENT ,"
				+ Cgroup.CGROUP_NAME + " varchar(50) )");
		//cgroup_user表
		db.execSQL("CREATE TABLE IF NOT EXISTS " + GROUP_USER_TB_NAME + "("
				+ CgroupUser.CGROUP_ID + " integer not null ,"
				+ CgroupUser.CONTACT_ID + " long not null )");
		Log.e("Database", "onCreate");
	}

	/**
	 * The old and new version numbers are ignored: every upgrade discards all rows in all five
	 * tables and then recreates the empty schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + USERTB_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + STATUSTB_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CGROUPTB_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + GROUP_USER_TB_NAME);
		onCreate(db);
		Log.e("Database", "onUpgrade");
	}
	
	/*
	 * 更新字段
	 */
	public void updateColumn(SQLiteDatabase db, String oldColumn, String newColumn, String typeColumn){
		// All five ALTER statements share one try block, so the first one that throws skips the
		// rest. The exception is only printed, and the caller gets no sign of failure.
		try {
			db.execSQL("ALTER TABLE " + TB_NAME + " CHANGE "+oldColumn+" "+newColumn+" "+typeColumn+"");
			db.execSQL("ALTER TABLE " + USERTB_NAME + " CHANGE "+oldColumn+" "+newColumn+" "+typeColumn+"");
			db.execSQL("ALTER TABLE " + STATUSTB_NAME + " CHANGE "+oldColumn+" "+newColumn+" "+typeColumn+"");
			db.execSQL("ALTER TABLE " + CGROUPTB_NAME + " CHANGE "+oldColumn+" "+newColumn+" "+typeColumn+"");
			db.execSQL("ALTER TABLE " + GROUP_USER_TB_NAME + " CHANGE "+oldColumn+" "+newColumn+" "+typeColumn+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
