/*
 * Reads, edits and wipes the phone's address book through ContactsContract. Reads go through
 * query, which takes each matching contact in sort key order and runs two more queries per contact
 * for its phone numbers and email addresses. updateContact writes a Weibo user's profile into raw
 * contacts found by name as data rows tagged in SYNC1, deleting the earlier tagged rows in the
 * same batch, so repeated merges replace rather than pile up.
 */
package com.lanvania.contact.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lanvania.contact.domain.ContactsPerson;
import com.lanvania.contact.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, through ContactsContract.
 */
public class ContactsPersonUtils {
	/** Marks the data rows that updateContact writes, so a new merge replaces them. */
	private static final String MERGED = "weibo";

	/**
	 * All contacts ordered by sort key, or those whose name contains name when it is not empty.
	 */
	public static List<ContactsPerson> getAllContactsInfo(Context context, String name) {
		// Null and "" both mean no filter; otherwise the name is bound into a LIKE pattern, so
		// "Li" matches "Li Lei" and "Ali", and a % or _ in the name acts as a wildcard.
		boolean all = name == null || name.length() == 0;
		return query(context, all ? null : Contacts.DISPLAY_NAME + " LIKE ?", all ? null : new String[] { "%" + name + "%" });
	}

	/**
	 * The contact with that id, or null.
	 */
	public static ContactsPerson getContactInfoById(Context context, String id) {
		// The id is bound as an argument; an unknown id gives an empty list and so null.
		List<ContactsPerson> list = query(context, Contacts._ID + "=?", new String[] { id });
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<ContactsPerson> query(Context context, String selection, String[] args) {
		ContentResolver cr = context.getContentResolver();
		List<ContactsPerson> list = new ArrayList<ContactsPerson>();
		// Only id, name and sort key come from the contacts table; numbers and emails need one
		// query each per contact, so n contacts cost 2n + 1 queries.
		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY },
				selection, args, Contacts.SORT_KEY_PRIMARY);
		// A null cursor yields an empty list instead of an error.
		if (c == null) {
			return list;
		}
		// finally closes the outer cursor even if a nested query throws.
		try {
			while (c.moveToNext()) {
				ContactsPerson p = new ContactsPerson();
				String id = c.getString(0);
				p.setId(id);
				p.setName(c.getString(1));
				p.setSort_key(c.getString(2));
				// Numbers are joined in data row order, so two numbers become "123,456" and none
				// gives "".
				p.setPhone(TextUtils.join(",", values(cr, Phone.CONTENT_URI, Phone.NUMBER, id)));
				p.setEmail(values(cr, Email.CONTENT_URI, Email.ADDRESS, id));
				list.add(p);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static List<String> values(ContentResolver cr, Uri uri, String column, String contactId) {
		List<String> list = new ArrayList<String>();
		// Matches on CONTACT_ID, so rows from every raw contact joined into this contact are
		// collected, ordered by data row id.
		Cursor c = cr.query(uri, new String[] { column }, Data.CONTACT_ID + "=?", new String[] { contactId }, Data._ID);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
			c.close();
		}
		return list;
	}

	/**
	 * Writes the Weibo user's details into each contact named name: nickname (screen name), note
	 * (description and tags), email, company, school and location. The rows of an earlier merge
	 * are replaced; the contact's own rows stay.
	 * @throws IllegalArgumentException when no contact has that name
	 */
	public static void updateContact(Context context, String name, User user) throws Exception {
		ContentResolver cr = context.getContentResolver();
		List<String> ids = new ArrayList<String>();
		// Exact display name match, skipping raw contacts marked deleted; every raw contact with
		// that name receives the data.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.DISPLAY_NAME_PRIMARY + "=? AND " + RawContacts.DELETED + "=0", new String[] { name }, null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
			c.close();
		}
		// Fails before anything is queued, so no batch runs for an unknown name.
		if (ids.isEmpty()) {
			throw new IllegalArgumentException("no contact named " + name);
		}
		String note = user.getDescription();
		if (user.getTag() != null && user.getTag().length() > 0) {
			// Description and tag form one note: "Hello" and "music" give "Hello", a newline,
			// "music"; with no description the tag alone is used.
			note = note == null || note.length() == 0 ? user.getTag() : note + "\n" + user.getTag();
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (String id : ids) {
			// Queued ahead of this raw contact's inserts, so within the batch the old merge is
			// cleared before the new rows go in.
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.SYNC1 + "=?", new String[] { id, MERGED }).build());
			add(ops, id, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, user.getScreen_name(), Nickname.TYPE_DEFAULT);
			add(ops, id, Note.CONTENT_ITEM_TYPE, Note.NOTE, note, null);
			add(ops, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, user.getEmail(), Email.TYPE_OTHER);
			add(ops, id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, user.getCompany(), Organization.TYPE_WORK);
			// School goes in as a second organization row, told apart from the company by
			// TYPE_OTHER.
			add(ops, id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, user.getSchool_name(), Organization.TYPE_OTHER);
			add(ops, id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, user.getLocation(),
					StructuredPostal.TYPE_OTHER);
		}
		// All deletes and inserts for all matched raw contacts go in one applyBatch; its
		// exceptions reach the caller through throws Exception.
		cr.applyBatch(Data.CONTENT_URI.getAuthority(), ops);
	}

	private static void add(List<ContentProviderOperation> ops, String rawId, String mime, String column, String value, Integer type) {
		// Blank values add no row; since the old merged rows are deleted first, a field that is
		// now empty simply disappears from the contact.
		if (value == null || value.trim().length() == 0) {
			return;
		}
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawId)
				.withValue(Data.MIMETYPE, mime).withValue(column, value).withValue(Data.SYNC1, MERGED);
		// DATA2 is the type column for every kind written here; the note passes null because it
		// has no type.
		if (type != null) {
			b.withValue(Data.DATA2, type);
		}
		ops.add(b.build());
	}

	/**
	 * Deletes every contact of the phone.
	 */
	public static void delAllContacts(Context context) {
		// A null selection matches every raw contact; without the sync-adapter flag the provider
		// may only mark them deleted, which is why updateContact skips rows with DELETED set.
		context.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
	}
}
