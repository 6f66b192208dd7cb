/*
 * One selectable option of a question: its display text, numeric id, default marker, skip-logic
 * value and hidden value. All are fixed at construction except the hidden value and the skip
 * logic, which have setters.
 */
package com.altarix.models;

import java.io.Serializable;

public class FormPageQuAns implements Serializable{
	private String text;
	private int id;
	private String defaultAns;
	private int skipLogic;
	private String hiddenVal;


	public String getHiddenVal() {
		return hiddenVal;
	}


	public void setHiddenVal(String hiddenVal) {
		this.hiddenVal = hiddenVal;
	}


	public FormPageQuAns( String txt, String defaultAns, int skipLogic, String hiddenVal, int aid ){
		text = txt;
		id = aid;
		this.defaultAns = defaultAns;
		this.skipLogic = skipLogic;
		this.hiddenVal = hiddenVal;
	}
	/**
	 * Sets only text to empty; id and skipLogic stay 0, and defaultAns and hiddenVal stay null.
	 */
	public FormPageQuAns(){
		text = "";
	}

	public String getText() {
		return text;
	}

	public String getDefaultAns(){
		return defaultAns;
	}


	public int getSkipLogic() {
		return skipLogic;
	}
	public void setSkipLogic(int skipLogic) {
		this.skipLogic = skipLogic;
	}

	public int getID(){
		return id;
	}
}
