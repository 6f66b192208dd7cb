/*
 * Holds one task's values as plain fields with getters and setters, plus a list of forms completed
 * for it. The list starts empty and grows only through addCompletedForm, which appends in call
 * order without checking for duplicates. Because Appt is serialized whole, every field type must
 * also be serializable; CompletedForm and the FormHdr it holds both implement Serializable.
 */
package com.altarix.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One task (appointment) as read from the appointments table or a searchJobs reply. Every value is
 * kept as text. Serializable so it can travel as the "appt" intent extra and be stored in
 * formsendlog.appt.
 */
public class Appt implements Serializable {
	/**
	 * Task key. ActivityJobDocs binds it to appt_docs.jobNo to find the task's documents.
	 */
	private String apptID;
	private String apptDateID;
	private String fromDate;
	/**
	 * Held apart from apptID; nothing here ties the two together.
	 */
	private String jobID;
	private String dwelling;
	private String notes;
	private String jobStatus;
	private String pcode;
	private String pOrder;
	private String pcodecolor;
	private String dateRaised;
	private String reqCompDate;
	private String contactName;
	private String contactPhone;
	private String customer;
	private String accountNumber;
	private String customerAddress;
	private String orderNumber;
	private String taskTime;
	private String operativeString;
	/**
	 * Created with the object, so getCompletedForms returns an empty list rather than null until a
	 * form is added.
	 */
	private ArrayList<CompletedForm> completedForms = new ArrayList<CompletedForm>();

	public String getApptID() {
		return apptID;
	}

	/**
	 * Stores any value without checks, and null is kept as is.
	 */
	public void setApptID(String apptID) {
		this.apptID = apptID;
	}

	public String getApptDateID() {
		return apptDateID;
	}

	public void setApptDateID(String apptDateID) {
		this.apptDateID = apptDateID;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getDwelling() {
		return dwelling;
	}

	public void setDwelling(String dwelling) {
		this.dwelling = dwelling;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public String getpOrder() {
		return pOrder;
	}

	public void setpOrder(String pOrder) {
		this.pOrder = pOrder;
	}

	public String getPcodecolor() {
		return pcodecolor;
	}

	public void setPcodecolor(String pcodecolor) {
		this.pcodecolor = pcodecolor;
	}

	public void setDateRaised(String dateRaised) {
		this.dateRaised = dateRaised;
	}

	public String getReqCompDate() {
		return reqCompDate;
	}

	public void setReqCompDate(String reqCompDate) {
		this.reqCompDate = reqCompDate;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setCustomerAddress(String customerAddress) {
		this.customerAddress = customerAddress;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(String taskTime) {
		this.taskTime = taskTime;
	}

	public String getOperativeString() {
		return operativeString;
	}

	public void setOperativeString(String operativeString) {
		this.operativeString = operativeString;
	}

	/**
	 * Returns the list itself, not a copy, so a caller that changes it changes this Appt.
	 */
	public ArrayList<CompletedForm> getCompletedForms() {
		return completedForms;
	}

	public void addCompletedForm(CompletedForm form) {
		completedForms.add(form);
	}
}
