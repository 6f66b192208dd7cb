package com.altarix.models;

import java.io.Serializable;

/**
 * A notice shown to PFPlus users at start; a list of them is kept serialized in CFG "NOTICES".
 */
public class MobileNoticeItem implements Serializable {
	private String id;
	private String title;
	private String contents;

	public MobileNoticeItem(String id, String title, String contents) {
		this.id = id;
		this.title = title;
		this.contents = contents;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContents() {
		return contents;
	}
}
