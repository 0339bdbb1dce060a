/*
 * Bundles what is shown for one linked friend: the Weibo user, that user's latest status and the
 * relation row to a phone contact. It can travel whole between components as a Parcelable, and
 * each part goes into the parcel as a Java-serialized object, so User, Status and Relation must
 * stay Serializable for this to work.
 */
package com.lanvania.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A linked friend: the Weibo user, the user's latest status and the relation to a phone contact.
 * A parcel carries the three parts as serialized objects.
 */
public class LinkMan implements Serializable, Parcelable {
	private User user;
	private Status status;
	private Relation relation;

	public LinkMan() {
	}

	public LinkMan(User user, Status status, Relation relation) {
		this.user = user;
		this.status = status;
		this.relation = relation;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(user);
		dest.writeSerializable(status);
		dest.writeSerializable(relation);
	}

	public static final Parcelable.Creator<LinkMan> CREATOR = new Parcelable.Creator<LinkMan>() {
		@Override
		public LinkMan createFromParcel(Parcel in) {
			// Read in the order writeToParcel wrote.
			return new LinkMan((User) in.readSerializable(), (Status) in.readSerializable(),
					(Relation) in.readSerializable());
		}

		@Override
		public LinkMan[] newArray(int size) {
			// The framework calls this to size arrays of LinkMan read from a parcel.
			return new LinkMan[size];
		}
	};
}
