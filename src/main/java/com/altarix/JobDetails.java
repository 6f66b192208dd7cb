/*
 * Shows one appointment's details, lets the user pick a new job status, and lists the forms that
 * status needs, then submits the status change. onCreate loads the appointment into the static
 * appt field, fills the text views and sets up the status spinner. Each selection calls showForms,
 * which reads task tags and user fields, works out lead-operative rights, evaluates each form's
 * visibility formula with isFormVisible, and rebuilds the form list and submit button. Opening a
 * form or the submission screen returns through onActivityResult, which rebuilds the list or
 * closes this screen.
 */
package com.altarix;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bsh.EvalError;
import bsh.Interpreter;

import com.nullwire.trace.ExceptionHandler;
import com.altarix.Views.ActivityJobDocs;
import com.altarix.adapters.JobStatusAdapter;
import com.altarix.models.Appt;
import com.melretix.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JobDetails extends AppCompatActivity {

	/**
	 * Static, so every instance and every click listener below, including those in JobAdapter,
	 * reads the appointment last loaded by any onCreate.
	 */
	private static Appt appt;
	private JobStatus jobStatus;
	TitlePageIndicator indicator;
	ViewPager pager;

	private static String[] CONTENT = new String[] { "Details", "Extra Information" };

	FragmentPagerAdapter adapter;
	ScrollView sv;

	/**
	 * Replaced in onCreate by the "jobID" intent extra, which defaults to 0 when absent; the value
	 * is matched against apptDateID, not jobID.
	 */
	private int jobID = -1;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int FILL_FORM = 3;
	private final int SUBMIT_APPS = 4;
	/**
	 * Reset to true at the start of each showForms run and cleared when any listed form's
	 * completed value is not "100"; the submit button reads it at click time, not at build time.
	 */
	boolean formsComplete = true;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.content_job_details);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Task Details");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ExceptionHandler.register(this, "https://trace.example/phone1_6/trace.phtml");

		Log.i("Apptlist", "onCreate");
		jobID = getIntent().getIntExtra("jobID", 0);
		Cursor c = null;
		try {
			SQLiteDatabase db = AltaRix.sql.getDB();
			// Only the first row is used; if no appointment matches, appt keeps its previous value
			// and the views, spinner and form list are never filled.
			c = db.rawQuery("select apptid, apptDateID, fromDate, jobID,dwelling,notes, jobStatus,pcode,porder,dateRaised,reqCompDate,contactName,contactPhone,pcodecolour,custName,accountNo,customerAddr,orderNo,apptTime from appointments where apptDateID=" + jobID
					+ " order by strftime('%Y-%m-%d',fromDate),porder", null);
			Log.v("FormList:", "current form count=" + c.getCount());
			if (c.getCount() > 0) {
				c.moveToPosition(0);

				appt = new Appt();
				appt.setApptID(c.getString(0));
				appt.setApptDateID(c.getString(1));
				appt.setFromDate(c.getString(2));
				appt.setJobID(c.getString(3));
				appt.setDwelling(c.getString(4));
				appt.setNotes(c.getString(5));
				appt.setJobStatus(c.getString(6));
				appt.setPcode(c.getString(7));
				// Column 8 (porder) is only used for ordering and is skipped when building the
				// Appt.
				appt.setDateRaised(c.getString(9));
				appt.setReqCompDate(c.getString(10));
				appt.setContactName(c.getString(11));
				appt.setContactPhone(c.getString(12));
				appt.setPcodecolor(c.getString(13));
				appt.setCustomer(c.getString(14));
				appt.setAccountNumber(c.getString(15));
				appt.setCustomerAddress(c.getString(16));
				appt.setOrderNumber(c.getString(17));
				appt.setTaskTime(c.getString(18));

				TextView tApptTime = findViewById(R.id.jobdetails_apptTime);
				// A time of "00:00:00" is shown as "Any Time"; any other value is shown unchanged.
				if (appt.getTaskTime().equals("00:00:00")) {
					tApptTime.setText("Any Time");
				} else {
					tApptTime.setText(appt.getTaskTime());
				}
				((TextView) findViewById(R.id.jobdetails_dwelling)).setText(c.getString(4));
				((TextView) findViewById(R.id.jobdetails_jobnotes)).setText(c.getString(5));
				((TextView) findViewById(R.id.company)).setText(c.getString(14));
				((TextView) findViewById(R.id.jobdetails_jobid)).setText(c.getString(3));
				((TextView) findViewById(R.id.jobdetails_target)).setText(c.getString(10));
				((TextView) findViewById(R.id.jobdetails_contactname)).setText(c.getString(11));
				((TextView) findViewById(R.id.jobdetails_contactphone)).setText(c.getString(12));
				// Closed early because the cursor is no longer needed; the finally block checks
				// isClosed so it is not closed twice.
				c.close();

				jobStatus = new JobStatus();
				// The status choices offered depend on the appointment's current status, which
				// must parse as an int or the catch below ends setup.
				JobStatusAdapter jobStatusList = new JobStatusAdapter(this, R.layout.adapter_assettypes_items,
						JobStatus.getList(Integer.parseInt(appt.getJobStatus())));
				AppCompatSpinner spinnerSelectStatus = findViewById(R.id.jobdetails_jobStatus);
				spinnerSelectStatus.setAdapter(jobStatusList);
				// Any selection change, or losing the selection, rebuilds the form list for the
				// newly chosen status, fetching the database again through AltaRix.sql.
				spinnerSelectStatus.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						showForms(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						showForms(null);
					}
				});
				// The first build reuses the handle already opened above.
				showForms(db);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jobdetails_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items hand the static appt to the next screen; other items fall through to the
		// default handling.
		final int id = item.getItemId();
		if (id == R.id.jobdetails_notes) {
			Intent i = new Intent(JobDetails.this, JobNotes.class);
			i.putExtra("appt", appt);
			this.startActivity(i);
			return true;
		} else if (id == R.id.nav_menu_docs) {
			Intent i = new Intent(JobDetails.this, ActivityJobDocs.class);
			i.putExtra("appt", appt);
			this.startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the form list and submit button for the status now selected in the spinner,
	 * fetching the database itself when db is null. Works in three steps, each in its own try so a
	 * failure in one leaves the defaults for the next: collect tag values, decide lead-operative
	 * rights, then list the forms.
	 */
	public void showForms(SQLiteDatabase db) {
		HashMap<String, String> formData = new HashMap<>();
		JSONObject formGrp = new JSONObject();
		LinearLayout formContainer;
		formsComplete = true;
		int formCount = 0;
		HashMap<String, String> processFields;
		boolean leadOpFlag = false;

		if (db == null) {
			db = AltaRix.sql.getDB();
		}
		Spinner spinnerSelectStatus = findViewById(R.id.jobdetails_jobStatus);
		// stPos is -1 when nothing is selected; the item text at that position is mapped back to a
		// status id.
		int stPos = spinnerSelectStatus.getSelectedItemPosition();
		Integer jStatusID = JobStatus.getId((String) spinnerSelectStatus.getItemAtPosition(stPos));

		processFields = new HashMap<String, String>();
		Cursor c = null;
		try {
			Log.v("build structure", "select tag,data from custom_data where apptID=" + appt.getApptDateID());
			// Rows are ordered by pid then rowid and only the first value seen per tag is kept, so
			// the earliest row wins when a tag repeats.
			c = db.rawQuery("select tag,data,pid,rowID from custom_data where fieldType='Task' and apptID=" + appt.getApptDateID() + " order by pid, rowid", null);
			if (c.getCount() > 0) {
				c.moveToPosition(0);
				while (!c.isAfterLast()) {
					if (!processFields.containsKey(c.getString(0))) {
						Log.v("Job Tag", c.getString(0) + "=" + c.getString(1));
						processFields.put(c.getString(0), c.getString(1));
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		// lookup custom fields from user if exist
		try {
			SharedPreferences prefs = getSharedPreferences("CFG", MODE_PRIVATE);
			ArrayList<String[]> customUserFields;
			try {
				// The default is a serialized empty list, so a missing preference and an
				// IOException both end with no user fields.
				customUserFields = (ArrayList<String[]>) ObjectSerializer.deserialize(prefs.getString("USER_CUSTOMFIELDS",
						ObjectSerializer.serialize(new ArrayList<String[]>())));

			} catch (IOException e) {
				customUserFields = new ArrayList<String[]>();
			}
			// Each entry is a tag and value pair; put overwrites, so a user field replaces a task
			// tag with the same name.
			for (int i = 0; i < customUserFields.size(); i++) {
				String[] tmpdata = customUserFields.get(i);
				processFields.put(tmpdata[0], tmpdata[1]);
			}

			// check if the user is lead operative on this appointment
			if (processFields.containsKey("#User.ID#")) {
				// A non-numeric "#User.ID#" throws here, the catch swallows it, and leadOpFlag
				// stays false.
				int oID = Integer.parseInt(processFields.get("#User.ID#"));
				c = db.rawQuery("select isLeadWorker from appt_ops where apptDateID=" + appt.getApptDateID() + " and opID=" + oID, null);
				if (c.getCount() > 0) {
					c.moveToPosition(0);
					// Any non-zero isLeadWorker for this user on this appointment grants lead
					// rights.
					if (c.getInt(0) != 0) {
						leadOpFlag = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		try {
			formContainer = findViewById(R.id.llFormContainer);
			formContainer.removeAllViews();
			System.out.println("select f.formID,f.formName, completed,summaryTxt,visibility from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID="
					+ appt.getApptDateID() + " order by formName");
			// Column order: 0 formID, 1 formName, 2 completed, 3 summaryTxt, 4 visibility, 5
			// multiple, 6 opCompletion, 7 listorder, 8 af.id, 9 jobStatus. Sorting by listorder
			// then name keeps rows of the same form adjacent, which the group check below relies
			// on.
			c = db.rawQuery(
					"select f.formID,f.formName, completed,summaryTxt,visibility,multiple, opCompletion,listorder,af.id,jobStatus from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID="
							+ appt.getApptDateID() + " and jobStatus=" + jStatusID + " order by listorder,f.formName",
					null);
			DatabaseUtils.dumpCursor(c);
			LinearLayout ll;
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Forms whose opCompletion is 1 are listed only for the lead operative;
					// skipped rows never update formGrp.
					if (c.getInt(6) == 1 && !leadOpFlag) {
						c.moveToNext();
						continue;
					}
					// check if form should be displayed
					if (!isFormVisible(processFields, c.getString(4))) {
						c.moveToNext();
						continue;
					}
					// formGrp holds the previous listed row. When the name changes and the
					// previous form allows multiples, an "add another" entry for it goes before
					// this row. Example: rows A(multiple 1), A(multiple 1), B(multiple 0) list A,
					// A, new-A, B, and nothing is added after B.
					if (formGrp.has("formName")) {
						Log.v("SHOWFORMS", "checking for end of grp");
						if (!formGrp.getString("formName").equals(c.getString(1)) && formGrp.getString("multiple").equals("1")) {
							ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobdetails_newformentry, formContainer, false);
							ll.setTag(formGrp);
							TextView tmpView = ll.findViewById(R.id.jobdetails_formentry_form);
							tmpView.setText((String) formGrp.get("formName"));
							// Creates a fresh appt_forms row copying the group's status, order,
							// visibility, multiple and opCompletion, with empty saveData and
							// completed 0, then opens FormViewer on the new row's id.
							ll.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									try {
										JSONObject formData = (JSONObject) view.getTag();
										// get db handle
										SQLiteDatabase db = AltaRix.sql.getDB();
										// prepare data for save
										ContentValues values = new ContentValues();
										values.put("jobStatus", formData.getString("jobStatus"));
										values.put("listorder", formData.getString("listorder"));
										values.put("visibility", formData.getString("visibility"));
										values.put("multiple", formData.getString("multiple"));
										values.put("saveData", "");
										values.put("opCompletion", formData.getString("opCompletion"));
										values.put("apptDateID", appt.getApptDateID());
										values.put("formID", formData.getString("formID"));
										values.put("completed", 0);
										System.out.println("adding appt forms:" + values.valueSet());
										// insert row
										long apptFormID = db.insert("appt_forms", null, values);
										// we know formID
										if (view.getTag() == null) {
											Toast.makeText(JobDetails.this, "Unable to find application", Toast.LENGTH_LONG).show();
										} else {
											Intent i = new Intent(JobDetails.this, FormViewer.class);
											i.putExtra("appt", appt);
											i.putExtra("formID", formData.getInt("formID"));
											i.putExtra("apptFormID", (int) apptFormID);
											i.putExtra("remoteFormData", "");
											i.putExtra("savedFormID", 0);
											startActivityForResult(i, FILL_FORM);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							formContainer.addView(ll);
						}
					}
					// The tag carries the form id and the appt_forms row id; the click handler
					// parses both as ints, and a failure there shows a toast.
					formData = new HashMap<>();
					formData.put("formID", c.getString(0));
					formData.put("apptFormID", c.getString(8));
					formCount++;

					ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobdetails_formentry, formContainer, false);
					ll.setTag(formData);

					TextView tmpView = ll.findViewById(R.id.jobdetails_formentry_form);
					tmpView.setText(c.getString(1));
					ImageView tmpImgView = ll.findViewById(R.id.jobdetails_formentry_img);
					// Only a completed value of exactly "100" counts as done; anything else marks
					// the whole set incomplete and blocks submission.
					if (c.getString(2).equals("100")) {
						tmpImgView.setImageResource(R.drawable.formsent);
					} else {
						tmpImgView.setImageResource(R.drawable.formnotsent);
						formsComplete = false;
					}
					ll.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// we know formID
							if (view.getTag() == null) {
								Toast.makeText(JobDetails.this, "Unable to find form", Toast.LENGTH_LONG).show();
							} else {
								try {
									HashMap<String, String> formData = (HashMap<String, String>) view.getTag();
									Intent i = new Intent(JobDetails.this, FormViewer.class);
									i.putExtra("appt", appt);
									i.putExtra("formID", Integer.parseInt(formData.get("formID")));
									i.putExtra("apptFormID", Integer.parseInt(formData.get("apptFormID")));
									i.putExtra("remoteFormData", "");
									i.putExtra("savedFormID", 0);
									startActivityForResult(i, FILL_FORM);
								} catch (Exception e) {
									Toast.makeText(JobDetails.this, "Unable to load form.", Toast.LENGTH_LONG).show();
								}
							}
						}
					});

					formContainer.addView(ll);

					// add form to formGroup variable so the next row can detect
					// the end of a multiple-form group
					int l = c.getColumnCount();
					formGrp = new JSONObject();
					for (int i = 0; i < l; i++) {
						if (c.getColumnName(i) != null) {
							try {
								if (c.getString(i) != null) {
									Log.d("TAG_NAME", c.getString(i));
									formGrp.put(c.getColumnName(i), c.getString(i));
								} else {
									formGrp.put(c.getColumnName(i), "");
								}
							} catch (Exception e) {
								Log.d("TAG_NAME", e.getMessage());
							}
						}
					}
					c.moveToNext();
				}
				// Reached when rows existed but every one was hidden by the lead or visibility
				// checks.
				if (formCount == 0) {
					ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobdetails_formentry, formContainer, false);
					TextView tmpView = ll.findViewById(R.id.jobdetails_formentry_form);
					tmpView.setText(R.string.NoFormsNeeded);
					ImageView tmpImgView = ll.findViewById(R.id.jobdetails_formentry_img);
					tmpImgView.setVisibility(View.INVISIBLE);
					formContainer.addView(ll);
				} else {
					// The last group has no following row to trigger the name-change check, so its
					// "add another" entry is added here.
					if (formGrp.has("formName")) {
						if (formGrp.get("multiple").equals("1")) {
							ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobdetails_newformentry, formContainer, false);
							ll.setTag(formGrp);
							TextView tmpView = ll.findViewById(R.id.jobdetails_formentry_form);
							tmpView.setText((String) formGrp.get("formName"));
							ll.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									try {
										JSONObject formData = (JSONObject) view.getTag();
										// get db handle
										SQLiteDatabase db = AltaRix.sql.getDB();
										// prepare data for save
										ContentValues values = new ContentValues();
										values.put("jobStatus", formData.getString("jobStatus"));
										values.put("listorder", formData.getString("listorder"));
										values.put("visibility", formData.getString("visibility"));
										values.put("multiple", formData.getString("multiple"));
										values.put("saveData", "");
										values.put("opCompletion", formData.getString("opCompletion"));
										values.put("apptDateID", appt.getApptDateID());
										values.put("formID", formData.getString("formID"));
										values.put("completed", 0);
										System.out.println("adding appt forms:" + values.valueSet());
										// insert row
										long apptFormID = db.insert("appt_forms", null, values);
										// we know formID
										if (view.getTag() == null) {
											Toast.makeText(JobDetails.this, "Unable to find application", Toast.LENGTH_LONG).show();
										} else {
											Intent i = new Intent(JobDetails.this, FormViewer.class);
											i.putExtra("appt", appt);
											i.putExtra("formID", formData.getInt("formID"));
											i.putExtra("apptFormID", (int) apptFormID);
											i.putExtra("remoteFormData", "");
											i.putExtra("savedFormID", 0);
											startActivityForResult(i, FILL_FORM);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							formContainer.addView(ll);
						}
					}
				}
			} else {
				// No forms are linked to this appointment for the selected status.
				ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobdetails_formentry, formContainer, false);
				TextView tmpView = ll.findViewById(R.id.jobdetails_formentry_form);
				tmpView.setText(R.string.NoFormsNeeded);
				ImageView tmpImgView = ll.findViewById(R.id.jobdetails_formentry_img);
				tmpImgView.setVisibility(View.INVISIBLE);
				formContainer.addView(ll);
			}

			Button btnSubmit = findViewById(R.id.butSubmitJob);
			// Only the label depends on status id 5; the choice of submit path is made in the
			// click handler.
			if (jStatusID == 5) {
				btnSubmit.setText("Complete Visit");
			} else {
				btnSubmit.setText("Update Visit Status");
			}
			// The button is hidden for the first spinner item and for no selection.
			if (stPos <= 0) {
				btnSubmit.setVisibility(View.GONE);
			} else {
				btnSubmit.setVisibility(View.VISIBLE);
			}

			// Final copy so the click listener can read the visible form count.
			final int formCnt = formCount;
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!formsComplete) {
						Toast.makeText(JobDetails.this, "Please complete all forms before submitting.", Toast.LENGTH_LONG).show();
					} else {
						appt.setJobStatus(Integer.toString(jStatusID));
						try {
							// Status "1" or "2", or status "5" with no visible forms, is saved
							// locally and queued for upload; every other case goes to
							// TaskFormSubmission.
							if (appt.getJobStatus().equals("1") || appt.getJobStatus().equals("2") || (formCnt == 0 && appt.getJobStatus().equals("5"))) {
								try {
									ContentValues values = new ContentValues();
									values.put("jobStatus", jStatusID);
									SQLiteDatabase db = AltaRix.sql.getDB();
									// Updates the local appointment row first, so the restarted
									// screen reads the new status even before the queued request
									// is sent.
									db.update("appointments", values, "apptDateID=?", new String[] { appt.getApptDateID() });
									StringBuffer sbData = new StringBuffer()
											.append("apptID=").append(appt.getApptID())
											.append("&jobID=").append(appt.getApptDateID())
											.append("&status=" + String.valueOf(jStatusID));

									// The body sends apptID, apptDateID as jobID, and the status;
									// addRequest queues it on the shared comms object rather than
									// sending it here.
									HttpReq hr = new HttpReq("submitJob.phtml", sbData.toString().getBytes(), "POST", "Job", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie());
									AltaRix.httpComms.addRequest(hr);
									Toast.makeText(JobDetails.this, "Your visit has been scheduled to update", Toast.LENGTH_LONG).show();
									// Restarts this screen with the same intent so onCreate
									// reloads the appointment and its status choices.
									Intent intent = getIntent();
									finish();
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Intent i = new Intent(JobDetails.this, TaskFormSubmission.class);
								i.putExtra("appt", appt);
								startActivityForResult(i, SUBMIT_APPS);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// c now refers to the forms cursor; the earlier cursors were closed in their own
			// finally blocks.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Decides whether a form is shown by turning its visibility text into a BeanShell boolean
	 * expression. Empty, null or "null" text means always visible; any evaluation error, or a
	 * result other than true, hides the form.
	 */
	public boolean isFormVisible(HashMap<String, String> lookupValues, String visText) {
		String formVisDependencyFormula = "";
		// if form is not dependent on any field then show the form
		if (visText == null || visText.equals("null") || visText.equals("")) {
			return true;
		}

		// Matches a tag such as "#User.ID#": letters, digits, underscore, colon, space and dot
		// between two # signs.
		Pattern MY_PATTERN = Pattern.compile("#[0-9A-Za-z_: \\.]*#", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m;
		// replace SQL operators which conflict with beanshell
		formVisDependencyFormula = visText.replace(" OR ", " || ");
		formVisDependencyFormula = formVisDependencyFormula.replace(" AND ", " && ");
		// loop and replace globalvars
		m = MY_PATTERN.matcher(formVisDependencyFormula);
		while (m.find()) {
			System.out.println(m.group());
			String fieldTag = m.group();
			String fieldValue = "";
			// A tag with no known value becomes an empty string, which is then quoted as "".
			if (lookupValues.containsKey(fieldTag)) {
				fieldValue = lookupValues.get(fieldTag);
			}
			// Whole or decimal numbers, optionally negative, are inserted bare so numeric
			// comparisons work. Example: "#Count# > 2 AND #Level# < 5" with Count "3" and Level
			// "4" becomes "3 > 2 && 4 < 5", which evaluates to true.
			if (fieldValue.trim().matches("^-?(0|[1-9]\\d*)(\\.\\d+)?$")) {
				formVisDependencyFormula = formVisDependencyFormula.replaceAll(fieldTag, fieldValue);
			} else {
				// escape the value so it stays a single string literal
				String escaped = fieldValue.replace("\\", "\\\\").replace("\"", "\\\"");
				// quoteReplacement stops backslashes and dollar signs in the value from being read
				// as replaceAll group references.
				formVisDependencyFormula = formVisDependencyFormula.replaceAll(fieldTag, Matcher.quoteReplacement("\"" + escaped + "\""));
			}
		}

		System.out.println("qu dependency after:" + formVisDependencyFormula);

		Interpreter ip = new Interpreter();
		try {
			// The expression is wrapped in parentheses and assigned to res, so mixed && and ||
			// evaluate as one value.
			ip.eval("res = (" + formVisDependencyFormula + ");");
			System.out.println("Beanshell output=" + ip.get("res") + ", is true=" + ip.get("res").equals(true));
			// Comparing with Boolean true means a numeric or string result also hides the form.
			if (ip.get("res").equals(true)) {
				return true;
			}
		} catch (EvalError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a form is filled the list is rebuilt to refresh completion icons; after a
		// successful submission RESULT_OK is passed back to the caller and this screen closes.
		switch (requestCode) {
		case FILL_FORM:
			if (resultCode == RESULT_OK) {
				showForms(null);
			}
			break;
		case SUBMIT_APPS:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, new Intent());
				finish();
			}
			break;
		}
	}

	/**
	 * Two-page adapter; each page is a JobFragment built from the static appt and titled from
	 * CONTENT.
	 */
	class JobAdapter extends FragmentPagerAdapter {
		public JobAdapter(FragmentManager fm, Appt tmp) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps any position within the two titles.
			return JobFragment.newInstance(JobDetails.this, CONTENT[position % CONTENT.length], appt);
		}

		public Fragment setItem(int position) {
			return JobFragment.newInstance(JobDetails.this, CONTENT[position % CONTENT.length], appt);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			// Always two, the length of CONTENT.
			return CONTENT.length;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys resize text across the whole content view and are consumed, so they do
		// not change the volume; other keys get default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			FormattingHelper.updateFontSize(1, findViewById(android.R.id.content));
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			FormattingHelper.updateFontSize(-1, findViewById(android.R.id.content));
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
