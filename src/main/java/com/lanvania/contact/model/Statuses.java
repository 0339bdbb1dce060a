/*
 * Wraps the statuses array of one response; the list starts empty, not null.
 */
package com.lanvania.contact.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of Weibo statuses as the JSON gives it.
 */
public class Statuses {
	private List<Status> statuses = new ArrayList<Status>();

	public List<Status> getStatuses() {
		return statuses;
	}
}
