package com.altarix.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The header of a form definition: form id, title and the project it belongs to. Parcelable for
 * FormFragment's saved state, Serializable because a CompletedForm inside an Appt holds one.
 */
public class FormHdr implements Parcelable, Serializable {
	private String id;
	private String title;
	private String projectID;
	private String projectName;

	public static final Parcelable.Creator<FormHdr> CREATOR = new Parcelable.Creator<FormHdr>() {
		public FormHdr createFromParcel(Parcel in) {
			return new FormHdr(in);
		}

		public FormHdr[] newArray(int size) {
			return new FormHdr[size];
		}
	};

	public FormHdr() {
	}

	private FormHdr(Parcel in) {
		// Same order as writeToParcel.
		id = in.readString();
		title = in.readString();
		projectID = in.readString();
		projectName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(projectID);
		dest.writeString(projectName);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
