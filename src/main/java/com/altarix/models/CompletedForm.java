package com.altarix.models;

import java.io.Serializable;

/**
 * A form completed on an earlier job: its server id, who filled it in, when, and the form it was.
 */
public class CompletedForm implements Serializable {
	private String id;
	private String user;
	private String datetime;
	private FormHdr form;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public FormHdr getForm() {
		return form;
	}

	public void setForm(FormHdr form) {
		this.form = form;
	}
}
