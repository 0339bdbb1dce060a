/*
 * Wraps the users array of one response; the list starts empty, not null, and next_cursor defaults
 * to 0.
 */
package com.lanvania.contact.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of Weibo users as the JSON gives it; next_cursor 0 marks the last page.
 */
public class Users {
	private List<User> users = new ArrayList<User>();
	private int next_cursor;

	public List<User> getUsers() {
		return users;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
