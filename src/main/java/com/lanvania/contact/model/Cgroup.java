/*
 * Names the two columns of the cgroup table for SQL and cursor reads.
 */
package com.lanvania.contact.model;

/**
 * Column names of the cgroup table.
 */
public class Cgroup {
	public static final String CGROUP_ID = "cgroup_id";
	public static final String CGROUP_NAME = "cgroup_name";
}
