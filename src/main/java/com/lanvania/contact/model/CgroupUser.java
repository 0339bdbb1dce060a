/*
 * Names the columns that tie a cgroup id to a contact id.
 */
package com.lanvania.contact.model;

/**
 * Column names of the cgroup_user table.
 */
public class CgroupUser {
	public static final String CGROUP_ID = "cgroup_id";
	public static final String CONTACT_ID = "contact_id";
}
