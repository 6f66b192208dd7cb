/*
 * Keeps the device's appointment tables in step with task lists sent by the server, and reads them
 * back for display. Both parseAppts overloads write through the database returned by
 * AltaRix.sql.getDB(). The JSON overload updates or inserts each appointment by apptDateID, along
 * with its forms, custom data, workers, notes and documents, then deletes local rows missing from
 * the batch. The line-based overload clears appointments and custom_data first and rebuilds them
 * record by record. Both queue a getFile.phtml request through AltaRix.httpComms for each document
 * not yet in appt_docs. getAppointments reads rows back as Appt objects.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.altarix.models.Appt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointments {

	/**
	 * Used only to post the new-task notification; while it is null, parseAppts skips the
	 * notification.
	 */
	private Context context=null;

	public Appointments(){

	}

	/**
	 * Must be called before parseAppts(JSONArray) for that call to show a notification.
	 */
	public void setContext(Context con){
		context=con;
	}

	/**
	 * Returns appts.length() whether or not entries parse, while newAppts counts only inserted
	 * rows. Each entry has its own try, so a missing key or non-numeric id skips the rest of that
	 * entry but not later ones. Rows written before the failure stay.
	 */
	public int parseAppts(JSONArray appts){
		SQLiteDatabase db = AltaRix.sql.getDB();
		int newAppts=0;
		StringBuilder apptList = new StringBuilder();
		if (appts.length()>0) {
			// keeps the last seen apptID when an entry has none of its own
			String apptID = "";
			for (int i = 0; i < appts.length(); i++) {

				try {
					JSONObject apptData = appts.getJSONObject(i);
					ContentValues values = new ContentValues();
					if (apptData.has("apptID")){
						apptID=apptData.getString("apptID");
						values.put("apptID",Integer.parseInt(apptID));
					}
					String apptDate=apptData.getString("apptDateID");
					values.put("apptDateID", Integer.parseInt(apptDate));
					// The date is added before the remaining keys are read, so an entry that later
					// fails still protects its existing rows from the final delete.
					apptList.append(apptDate).append(",");
					values.put("fromDate", apptData.getString("jobDate"));

					values.put("jobID", apptData.getString("jobID"));
					values.put("dwelling", apptData.getString("addr"));
					values.put("notes", apptData.getString("notes"));

					values.put("porder", Integer.parseInt(apptData.getString("porder")));
					values.put("pcode", apptData.getString("pcode"));
					values.put("pcodecolour", apptData.getString("colour"));
					values.put("dateRaised", apptData.getString("raised"));
					values.put("reqCompDate", apptData.getString("compdate"));
					values.put("contactName", apptData.getString("cname"));
					values.put("contactPhone", apptData.getString("cphone"));
					values.put("custName", apptData.getString("custname"));
					values.put("customerAddr", apptData.getString("custaddr"));
					values.put("accountNo", apptData.getString("accnt"));
					values.put("orderNo", apptData.getString("orderno"));
					values.put("apptTime", apptData.getString("appttime"));

					// The update-or-insert choice rests on apptDateID alone; for example, a stored
					// 123 causes an update and newAppts does not grow.
					String query="select apptID from appointments where apptdateID="+apptDate;
					Cursor cur = db.rawQuery(query, null);
					if (cur.getCount()>0) {
						System.out.println("updating appt:" + values.valueSet());
						db.update("appointments", values, "apptdateID=" + apptDate, null);
					}
					else {
						System.out.println("adding appt:" + values.valueSet());
						// jobStatus is set only on insert, so an update keeps the locally stored
						// status. A missing "stat" becomes "0".
						try {
							values.put("jobStatus", apptData.getString("stat"));
						} catch (JSONException e) {
							values.put("jobStatus","0");
						}
						db.insert("appointments", null, values);
						newAppts=newAppts+1;
					}
					cur.close();

					// This block has its own catch, so a missing "forms" key is logged and
					// processing moves on to the custom data.
					try {
						JSONArray apptForms=apptData.getJSONArray("forms");
						if (apptForms.length()>0) {

							ArrayList<String> formList = new ArrayList<String>();
							for (int k = 0; k < apptForms.length(); k++) {
								JSONObject apptForm = apptForms.getJSONObject(k);

								Cursor cu = db.rawQuery("select completed from appt_forms where apptDateID=" + apptDate
										+ " and formID=?", new String[]{apptForm.getString("formID")});
								formList.add(apptForm.getString("formID"));
								ContentValues vals = new ContentValues();
								vals.put("jobStatus", apptForm.getString("statusID"));
								vals.put("listorder", apptForm.getString("listOrder"));
								vals.put("visibility", apptForm.getString("visibility"));
								if (apptForm.has("multiple")) {
									vals.put("multiple",apptForm.getString("multiple"));
								}
								if (apptForm.has("opCompletion")) {
									vals.put("opCompletion",apptForm.getString("opCompletion"));
								}
								// The update leaves "completed" untouched, so local completion
								// survives a sync. Only new rows start at completed=0.
								if (cu.getCount() > 0) {
									db.update("appt_forms", vals, "apptdateID=" + apptDate + " and formID=?",
											new String[]{apptForm.getString("formID")});
								} else {
									vals.put("apptDateID", apptDate);
									vals.put("formID", apptForm.getString("formID"));
									vals.put("completed", 0);
									System.out.println("adding appt forms:" + vals.valueSet());
									db.insert("appt_forms", null, vals);
								}
								cu.close();
							}
							// Removes this appointment's forms that the server no longer lists,
							// using one "?" per received form; three forms give "?,?,?". An empty
							// forms array skips this, so old forms stay.
							if (formList.size()>0){
								String placeholders = TextUtils.join(",", Collections.nCopies(formList.size(), "?"));
								int rows = db.delete("appt_forms", "apptdateid = "+ apptDate + " and  formID not in ("
										+ placeholders +")", formList.toArray(new String[0]));
								System.out.println("delete forms result:"+rows );
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// This lookup is not in its own try, so a missing "custom" key jumps to the
					// outer catch and skips workers, notes and docs for this entry.
					JSONArray jCustomData = apptData.getJSONArray("custom");
					if (jCustomData.length()>0) {
						for (int k = 0; k < jCustomData.length(); k++) {
							JSONObject jCust = jCustomData.getJSONObject(k);
							ContentValues vals = new ContentValues();
							// The apptID column here holds the apptDateID value, which the final
							// cleanup relies on when it prunes custom_data.
							vals.put("apptID", apptDate);
							vals.put("tag",jCust.getString("key"));
							vals.put("data",jCust.getString("value"));
							vals.put("pid",jCust.getString("pid"));
							vals.put("rowid",jCust.getString("rowID"));
							vals.put("fieldType","Task");
							// replace inserts the row, or replaces one it conflicts with on a
							// unique constraint if the table defines one.
							long id = db.replace("custom_data", null, vals);
							Log.v("APPT_TAG",jCust.getString("key")+"="+id);
						}
					}

					try {
						JSONArray ops = apptData.getJSONArray("workers");
						int opCount = ops.length();
						// Workers are replaced as a set, and only when the list is non-empty; an
						// empty list keeps the stored workers.
						if (opCount > 0){
							db.delete("appt_ops","apptDateID=" + apptDate,null);
							for (int o=0; o<opCount; o++) {
								JSONObject op = ops.getJSONObject(o);
								ContentValues vals = new ContentValues();
								vals.put("apptDateID", apptDate);
								vals.put("opID", op.getString("id"));
								vals.put("isLeadWorker",op.getString("isLeadWorker"));
								vals.put("name",op.getString("name"));
								db.insert("appt_ops",null,vals);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						JSONArray jNotes = apptData.getJSONArray("officeNotes");
						int count = jNotes.length();
						if (count > 0){
							// Office notes are keyed on apptID, not apptDateID, and are cleared
							// only when new ones arrive. Because this runs before the docs block,
							// document notes added below are not wiped by this delete.
							db.delete("appt_notes","apptID=" + apptID,null);
							for (int l=0; l<count; l++) {
								JSONObject note = jNotes.getJSONObject(l);
								ContentValues vals = new ContentValues();
								vals.put("apptID", apptID);
								vals.put("notes", note.getString("notes"));
								db.insert("appt_notes",null,vals);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						JSONArray apptDocs=apptData.getJSONArray("docs");
						if (apptDocs.length()>0){
							for (int l=0; l<apptDocs.length(); l++) {
								JSONObject doc = apptDocs.getJSONObject(l);

								// The cursor variable is reused here. A document counts as known
								// when its (jobNo, documentNo) pair exists, so only new documents
								// are inserted and queued for download.
								cur = db.rawQuery("select jobNo from appt_docs where jobNo=" + apptID
										+ " and documentNo=?", new String[]{doc.getString("documentNo")});
								if (cur.getCount()<=0){
									ContentValues vals = new ContentValues();
									vals.put("jobNo", apptID);
									vals.put("documentNo", doc.getString("documentNo"));
									vals.put("title", doc.getString("title"));
									vals.put("filename", doc.getString("filename"));
									vals.put("queued", 1);
									vals.put("downloaded", 0);
									vals.put("read", 0);
									System.out.println("adding appt document:" + vals.valueSet());
									db.insert("appt_docs", null, vals);

									JobDocument jobDoc = new JobDocument();
									// A non-numeric documentNo throws NumberFormatException, which
									// only the outer catch handles. The appt_docs row stays
									// inserted, no request is queued, and this entry's later
									// documents are skipped.
									jobDoc.setId(Integer.parseInt(doc.getString("documentNo")));
									jobDoc.setTitle(doc.getString("title"));
									jobDoc.setFilename(doc.getString("filename"));
									jobDoc.setJobID(apptID);

									// If serialize throws, the row keeps queued=1 but no request
									// is added.
									try{
										JSONObject params=new JSONObject();
										try {
											params.put("jobID",apptID);
											params.put("documentNo",doc.getString("documentNo"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										HttpReq req = new HttpReq("getFile.phtml", params, "JobDoc", false,
												null, "---------------------------43d54a8783c",
												AltaRix.httpComms.getCookie(), ObjectSerializer.serialize(jobDoc));
										AltaRix.httpComms.addRequest(req);
									} catch (IOException ex){
										ex.printStackTrace();
									}
								}
								cur.close();

								// The document's note replaces its copy from an earlier pass, so
								// appt_notes holds it once.
								JSONObject docNote = apptDocs.getJSONObject(l);
								ContentValues noteVals = new ContentValues();
								noteVals.put("apptID", apptID);
								noteVals.put("notes", docNote.getString("notes"));
								db.delete("appt_notes", "apptID=? and notes=?", new String[]{apptID, docNote.getString("notes")});
								db.insert("appt_notes", null, noteVals);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// apptList is empty only when every entry failed before its date was read, and that
			// case wipes all three tables. Otherwise the trailing comma is cut, so "12,15,"
			// becomes "not in (12,15)". appt_ops, appt_notes and appt_docs are not pruned here.
			if (!apptList.toString().equals("")){
				int rows = db.delete("appt_forms", "apptdateid not in ("
						+ apptList.toString().substring(0,apptList.toString().length() - 1) +")",null);
				System.out.println("delete forms result:"+rows );
				rows = db.delete("appointments", "apptdateid not in ("
						+ apptList.toString().substring(0,apptList.toString().length() - 1) +")",null);
				System.out.println("delete appt result:"+rows );
				rows = db.delete("custom_data", "fieldType='Task' and apptid not in ("
						+ apptList.toString().substring(0,apptList.toString().length() - 1) +")",null);
				System.out.println("delete appt custom data result:"+rows );
			}
			else {
				db.execSQL("delete from appt_forms");
				db.execSQL("delete from custom_data where fieldType='Task'");
				db.execSQL("delete from appointments");
			}
		}
		else {
			// An empty array means no tasks, so forms, task custom data and appointments are all
			// cleared.
			db.execSQL("delete from appt_forms");
			db.execSQL("delete from custom_data where fieldType='Task'");
			db.execSQL("delete from appointments");
		}
		Log.v("NewAppts","="+newAppts);
		if (context==null){
			Log.v("context","null");
		}
		else {
			Log.v("context",context.toString());
		}
		// Notifies only when rows were inserted and a context has been set.
		if (newAppts>0&&context!=null) {
			PFNotification.showNotification("New tasks have been assigned", "You have " + newAppts + " new tasks assigned to you.", context);
		}
		return appts.length();
	}

	/**
	 * The first line gives the record count, and each record is a fixed sequence of lines read in
	 * exactly this order. The method returns that count, or -1 if the first line is not a number.
	 * Any exception stops parsing but keeps the rows already written, and the count is still
	 * returned.
	 */
	public int parseAppts(HttpResParser response){
		int result = -1;
		try {
			result = Integer.parseInt(response.getNextLine());

			System.out.println("APPT CNT:"+result);
			// A count of 0 still clears appointments and all custom_data rows, not only 'Task'
			// rows. appt_forms is not cleared globally.
			if (result>=0){
				SQLiteDatabase db = AltaRix.sql.getDB();
				db.execSQL("delete from appointments");
				db.execSQL("delete from custom_data");
				for (int i=0; i<result; i++)
				{
					ContentValues values = new ContentValues();
					String apptID=response.getNextLine();
					values.put("apptID", Integer.parseInt(apptID));
					String apptDate=response.getNextLine();
					values.put("apptDateID", Integer.parseInt(apptDate));
					values.put("fromDate", response.getNextLine());
					values.put("jobID", response.getNextLine());
					values.put("dwelling", response.getNextLine());
					values.put("notes", response.getNextLine());
					values.put("jobStatus", response.getNextLine());

					values.put("porder", Integer.parseInt(response.getNextLine()));
					values.put("pcode", response.getNextLine());
					values.put("pcodecolour", response.getNextLine());
					values.put("dateRaised", response.getNextLine());
					values.put("reqCompDate", response.getNextLine());
					values.put("contactName", response.getNextLine());
					values.put("contactPhone", response.getNextLine());
					values.put("custName", response.getNextLine());
					values.put("customerAddr", response.getNextLine());
					values.put("accountNo", response.getNextLine());
					values.put("orderNo", response.getNextLine());
					values.put("apptTime", response.getNextLine());
					// The forms line holds comma-separated formID:status pairs, for example
					// "7:2,9:3".
					String forms=response.getNextLine();
					System.out.println("adding appt:"+values.valueSet());
					db.insert("appointments", null, values);

					if (!forms.equals(""))
					{
						String[] formList = TextUtils.split(forms, ",");
						System.out.println(Arrays.toString(formList));
						// Only uncompleted forms are removed before re-adding. A completed row
						// with the same formID and status suppresses a new row, so with completed
						// (7,2) stored, "7:2" is skipped, while a completed (7,1) still lets "7:2"
						// be added.
						db.execSQL("delete from appt_forms where apptDateID="+apptDate+" and completed=0");
						if (formList.length>0)
						{
							for (int k=0; k<formList.length; k++)
							{
								// A pair without ":" leaves frmStat[1] out of range. The outer
								// catch then ends parsing for the whole response.
								String[] frmStat = TextUtils.split(formList[k],":");
								Cursor cur = db.rawQuery("select completed from appt_forms where apptDateID="+apptDate
										+" and formID=? and jobStatus=? and completed=1", new String[]{frmStat[0], frmStat[1]});
								if (cur.getCount()<=0)
								{
									ContentValues vals = new ContentValues();
									vals.put("apptDateID", apptDate);
									vals.put("formID", frmStat[0]);
									vals.put("jobStatus", frmStat[1]);
									vals.put("completed", 0);
									System.out.println("adding appt forms:"+vals.valueSet());
									db.insert("appt_forms", null, vals);
								}
								cur.close();
							}
						}
					}

					// A count line is followed by that many lines, each split on the literal
					// "$$*$$" (escaped because TextUtils.split takes a regex). The split must give
					// at least seven fields, in the order tag, data, fieldType, control, title,
					// rowid, pid.
					int customEntries = Integer.parseInt(response.getNextLine());
					if (customEntries>0){
						for (int k=0; k<customEntries; k++){
							String custLine=response.getNextLine();
							String[] custVals=TextUtils.split(custLine,"\\$\\$\\*\\$\\$");
							ContentValues vals = new ContentValues();
							vals.put("apptID", apptID);
							vals.put("tag",custVals[0]);
							vals.put("data",custVals[1]);
							vals.put("fieldType",custVals[2]);
							vals.put("control",custVals[3]);
							vals.put("title",custVals[4]);
							vals.put("rowid",custVals[5]);
							vals.put("pid",custVals[6]);
							db.insert("custom_data",null,vals);
						}
					}
					// Each document line is documentNo:title:filename.
					int docCount = Integer.parseInt(response.getNextLine());
					if (docCount>0){
						for (int k=0; k<docCount; k++){
							String docLine=response.getNextLine();
							String[] docVals=TextUtils.split(docLine,":");

							Cursor cur = db.rawQuery("select jobNo from appt_docs where jobNo=" + apptID
									+ " and documentNo=?", new String[]{docVals[0]});
							if (cur.getCount()<=0){
								ContentValues vals = new ContentValues();
								vals.put("jobNo", apptID);
								vals.put("documentNo", docVals[0]);
								vals.put("title", docVals[1]);
								vals.put("filename", docVals[2]);
								// The row starts with queued 0 and is set to 1 only after
								// addRequest returns. If serialize throws, the row stays at 0 and
								// the outer catch ends the parse.
								vals.put("queued", 0);
								vals.put("downloaded", 0);
								vals.put("read", 0);
								System.out.println("adding appt document:" + vals.valueSet());
								db.insert("appt_docs", null, vals);

								JobDocument doc = new JobDocument();
								doc.setId(Integer.parseInt(docVals[0]));
								doc.setTitle(docVals[1]);
								doc.setFilename(docVals[2]);
								doc.setJobID(apptID);

								// Parameters travel as query-string bytes with the "GET" method,
								// unlike the JSON overload, which passes a JSONObject.
								StringBuffer buf=new StringBuffer().append("jobID=" + apptID)
										.append("&documentNo=").append(docVals[0]);

								HttpReq r = new HttpReq("getFile.phtml", buf.toString().getBytes(), "GET",
										"JobDoc", false,null,"---------------------------43d54a8783c",
										AltaRix.httpComms.getCookie(), ObjectSerializer.serialize(doc));
								AltaRix.httpComms.addRequest(r);
								ContentValues vals2 = new ContentValues();
								vals2.put("queued", 1);
								System.out.println("adding appt document:" + vals2.valueSet());
								db.update("appt_docs", vals2, "jobNo=? and documentNo=?", new String[]{apptID,docVals[0]});
							}
							cur.close();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


    /**
    * Get list of tasks from the database
    */
    public ArrayList<Appt> getAppointments(String cDate) {
        ArrayList<Appt> appts = new ArrayList<Appt>();
        String query="";
        String[] args=null;
        Cursor curAppts=null;
        try{
			if (cDate.equals("Open Jobs")){
            	cDate="1970-01-01";
			}
			if (cDate.equals("Suspended")) {
				query = "select apptid, apptDateID, fromDate, jobID,dwelling,notes," +
						" jobStatus,pcode,porder,dateRaised,reqCompDate,contactName,contactPhone,"
						+ "pcodecolour,custName,accountNo,customerAddr,orderNo," +
						"apptTime from appointments ";
				// The trailing space is needed because the order clause is appended directly.
				query = query + "where jobStatus=10 ";
			}
			else {
				query = "select apptid, apptDateID, fromDate, jobID,dwelling,notes," +
						" jobStatus,pcode,porder,dateRaised,reqCompDate,contactName,contactPhone,"
						+ "pcodecolour,custName,accountNo,customerAddr,orderNo," +
						"apptTime from appointments ";
				query = query + "where fromDate=? and  jobStatus not in (5,6,10)";
				args = new String[]{cDate};
			}
            if (cDate.equals("1970-01-01")){
				query=query+"order by strftime('%Y-%m-%d',reqCompDate) desc";
            }
            else{
				query=query+"order by strftime('%Y-%m-%d',fromDate),porder";
            }

            SQLiteDatabase db = AltaRix.sql.getDB();
            curAppts = db.rawQuery(query, args);
			
			android.util.Log.v("Appt list",DatabaseUtils.dumpCursorToString(curAppts));
			
			android.util.Log.v("Appt", query);
            android.util.Log.v("FormList:", "current form count="+curAppts.getCount());

            if (curAppts.getCount() > 0) {
                // Positions the cursor on the first row explicitly rather than relying on where
                // the logging above left it.
                curAppts.moveToPosition(0);
                while (!curAppts.isAfterLast()){
                    Appt appt = new Appt();
                    appt.setApptID(curAppts.getString(0));
                    appt.setApptDateID(curAppts.getString(1));
                    appt.setFromDate(curAppts.getString(2));
                    appt.setJobID(curAppts.getString(3));
                    appt.setDwelling(curAppts.getString(4));
                    appt.setNotes(curAppts.getString(5));
                    appt.setJobStatus(curAppts.getString(6));
                    appt.setPcode(curAppts.getString(7));
                    appt.setpOrder(curAppts.getString(8));
                    appt.setReqCompDate(curAppts.getString(10));
                    appt.setContactName(curAppts.getString(11));
                    appt.setContactPhone(curAppts.getString(12));
                    appt.setPcodecolor(curAppts.getString(13));
                    appt.setCustomer(curAppts.getString(14));
                    appt.setAccountNumber(curAppts.getString(15));
                    appt.setCustomerAddress(curAppts.getString(16));
                    appt.setOrderNumber(curAppts.getString(17));
                    appt.setTaskTime(curAppts.getString(18));
                    appts.add(appt);
                    curAppts.moveToNext();
                }
            }
        }
		catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			// Closes the cursor even when reading throws.
			if (curAppts != null && !curAppts.isClosed()){
				curAppts.close();
			}
		}
        return appts;
    }

}
