/*
 * Holds one address-book contact as ContactsPersonUtils.query fills it: the contact id and display
 * name, the sort key, every phone number joined into one string, and the email addresses as a
 * list.
 */
package com.lanvania.contact.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book.
 */
public class ContactsPerson {
	private String id;
	private String name;
	/** All numbers of the contact, joined with ",". */
	private String phone;
	private String sort_key;
	/**
	 * Starts as an empty list, so getEmail returns null only after setEmail(null).
	 */
	private List<String> email = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSort_key() {
		return sort_key;
	}

	public void setSort_key(String sort_key) {
		this.sort_key = sort_key;
	}

	public List<String> getEmail() {
		return email;
	}

	public void setEmail(List<String> email) {
		this.email = email;
	}
}
