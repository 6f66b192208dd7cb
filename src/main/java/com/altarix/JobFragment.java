/*
 * Shows one tab of an appointment's job, chosen by the content string: the job details with a
 * status picker and the forms due for that status, the task and customer fields, or the attached
 * documents. Each tab reads the local SQLite tables through the shared database handle and adds
 * its rows to a vertical layout inside a scroll view. In the details tab, showForms rebuilds the
 * form list when the status changes and after a form is filled. Its completeness flag decides
 * whether the submit button saves the status and then either queues a request through the shared
 * HTTP client or opens a further submission screen. isFormVisible substitutes field values into
 * each form's stored condition and evaluates it with BeanShell.
 */
package com.altarix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bsh.EvalError;
import bsh.Interpreter;

import com.altarix.models.Appt;
import com.melretix.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class JobFragment extends Fragment {
	private Appt theAppt;
    /**
     * Bundle key for the tab name; onCreate restores the appointment only when this key is
     * present.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    private Context context;
    /**
     * Must equal "Details", "Extra Information" or "Attached Documents"; any other value, this
     * default included, leaves the scroll view empty.
     */
    private String mContent = "???";
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on FILL_FORM and
     * SUBMIT_APPS.
     */
    private final int FILL_FORM=3;
    private final int VIEW_DOC=4;
    private final int SUBMIT_APPS=5;
    /**
     * Written by showForms: true only when every form it listed has completed equal to "100". The
     * submit button reads it at click time, so it reflects the latest rebuild.
     */
    private boolean formsComplete=false;
    private JobDocument currentJobDocument = null;
    
    /**
     * The fields are assigned directly rather than through arguments, so a process restart brings
     * back only what onSaveInstanceState stored. Retaining the instance keeps them across
     * configuration changes.
     */
    public static JobFragment newInstance(Context c, String content, Appt appt) {
        JobFragment fragment = new JobFragment();
        fragment.setRetainInstance(true);
        fragment.mContent = content;
        fragment.context = c;
        fragment.theAppt = appt;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read back only when the tab name was saved, since onSaveInstanceState
        // stores them together.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
            theAppt = (Appt) savedInstanceState.getSerializable("appt");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Cursor c = null;
    	// the activity showing the fragment now (a retained fragment outlives the one it was made for)
    	context = getActivity();
    	
    	ScrollView sv = new ScrollView(context);
    	sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
    	LinearLayout base = new LinearLayout(context);
    	base.setOrientation(android.widget.LinearLayout.VERTICAL);
    	base.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
    	base.setGravity(Gravity.TOP);
    	
    	sv.addView(base);
    	
    	try {
			SQLiteDatabase db = AltaRix.sql.getDB();
			
			if(mContent.equals("Details")) {
				final View view = LayoutInflater.from(context).inflate(R.layout.jobdetails, base);
				TextView details;
				
				details = view.findViewById(R.id.jobdetails_dwelling);
				details.setText(theAppt.getDwelling());
				
				details = view.findViewById(R.id.jobdetails_jobid);
				details.setText(theAppt.getJobID());
				
				details = view.findViewById(R.id.jobdetails_jobnotes);
				details.setText(theAppt.getNotes());
				
				details = view.findViewById(R.id.jobdetails_pcode);
				details.setText(theAppt.getPcode());

				details = view.findViewById(R.id.jobdetails_target);
				details.setText(theAppt.getReqCompDate());

				details = view.findViewById(R.id.jobdetails_contactname);
				details.setText(theAppt.getContactName());

				details = view.findViewById(R.id.jobdetails_contactphone);
				details.setText(theAppt.getContactPhone());
				
				JobStatus j = new JobStatus();
				// The status list is built from the appointment's current numeric status. A
				// non-numeric status throws here, and the outer catch returns the view with only
				// the text fields filled.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, j.getList(Integer.parseInt(theAppt.getJobStatus())) );
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				// This first run uses whatever the spinner holds before its adapter is set.
				// Setting the adapter makes the spinner report its initial selection, so the
				// listener below runs showForms again for the shown status.
				showForms(view);
				
				Spinner jobStat = view.findViewById(R.id.jobdetails_jobStatus);
				jobStat.setAdapter(adapter);
				jobStat.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
						showForms(view);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						showForms(view);
					}	
				});
			} else if(mContent.equals("Extra Information")) {
				try {
					Log.v("build structure","select tag,data from custom_data where apptID="+theAppt.getApptID());
					// The descending order puts 'Task' rows before 'Customer' rows, and each row
					// becomes one title and value pair.
					c = db.rawQuery("select title,data from custom_data where apptID="+theAppt.getApptID()+" and fieldType in ('Task','Customer') order by fieldType desc", null);
					Log.v("build structure",DatabaseUtils.dumpCursorToString(c));
					if(c.getCount()>0) {
						c.moveToPosition(0);
						
						while(!c.isAfterLast()) {

							View v = LayoutInflater.from(context).inflate(R.layout.customfield_entry, null, false);
							
							TextView tv = v.findViewById(R.id.tvFieldTitle);
							tv.setText(c.getString(0));			
							tv = v.findViewById(R.id.tvFieldData);
							tv.setText(c.getString(1));	
							
							base.addView(v);					
							c.moveToNext();
						}
					}
				} catch(Exception e) {
					// failures while listing the extra information are ignored
				}
			}
			else if(mContent.equals("Attached Documents")) {
				// Documents are matched by jobNo against the appointment ID and sorted by title.
				// With no rows, moveToFirst leaves the cursor after the last row, so the loop adds
				// nothing.
				c = db.rawQuery("select documentNo, title, filename,jobNo,read,downloaded from appt_docs where jobNo=? order by title", new String[]{String.valueOf(theAppt.getApptID())});
				
		        System.out.println("documents:"+DatabaseUtils.dumpCursorToString(c));
	 			c.moveToFirst();
				while(!c.isAfterLast())	{	
					JobDocument jd = new JobDocument();
					jd.setId(c.getInt(0));
					jd.setTitle(c.getString(1));
					jd.setFilename(c.getString(2));
					jd.setJobID(c.getString(3));
					jd.setRead(c.getInt(4));
					jd.setDownloaded(c.getInt(5));
					

					View v = LayoutInflater.from(context).inflate(R.layout.jobdetails_documententry, null, false);
					// The row carries its JobDocument, so the click handler can build the path
					// after the cursor is closed.
					v.setTag(jd);
	
					TextView tv = v.findViewById(R.id.jobdetails_formentry_form);
					tv.setText(c.getString(1));				
		
					
					formsComplete=false;
					
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							JobDocument jd = (JobDocument)v.getTag();
							currentJobDocument = jd;
							
							// A document that is not downloaded is opened from the server URL
							// host/data/jobs/<jobID>/<filename> by whatever app handles that URL.
							if(jd.getDownloaded()==0) {
								String sUrl = "http://"+AltaRix.httpComms.getHost()+"/data/jobs/"+
								jd.getJobID()+"/"+jd.getFilename();
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(sUrl));
								startActivityForResult(i, VIEW_DOC);
								
							} else {
								// A downloaded copy is expected under
								// altaRix/jobs/<jobID>/<filename> on external storage.
								File file = new File(Environment.getExternalStorageDirectory()+"/altaRix/jobs/"+jd.getJobID()+"/"+jd.getFilename());
								Uri uri = Uri.fromFile(file);

								Intent viewer = new Intent(Intent.ACTION_VIEW);
								String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String type = mime.getMimeTypeFromExtension(extension);
								if (type == null)
									type = "*/*";

								viewer.setDataAndType(uri, type);
								viewer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								try {
								    startActivityForResult(viewer,VIEW_DOC);
								} catch (Exception e) {
								    e.printStackTrace();
								}
							}
						}
					});
					
					base.addView(v);
				  c.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The tab's cursor is closed here even when building the rows threw.
			if(c!=null && !c.isClosed()) c.close();
		}
    	FormattingHelper.setFontSize(sv);
    	
    	return sv;
    }
    
    // get forms required and build options.
    public void showForms(View v) {
    	// formGrp holds every column of the last form row shown, as strings. It drives the
    	// add-another entry for forms marked multiple.
    	JSONObject formGrp = new JSONObject();
    	formsComplete=true;
    	
    	SQLiteDatabase db = AltaRix.sql.getDB();
		Spinner jobStatus = v.findViewById(R.id.jobdetails_jobStatus);
		// The selected status name is mapped back to its numeric id and stored on the appointment,
		// so the submit handler's status check sees the newly chosen status.
		final Integer js = JobStatus.getId((String) jobStatus.getItemAtPosition(jobStatus.getSelectedItemPosition()));
		theAppt.setJobStatus(Integer.toString(js));
		Cursor c = null;
		boolean isLeadWorker = false;
		
		HashMap fieldValues = new HashMap();
		try {
			Log.v("build structure", "select tag,data from custom_data where apptID="+theAppt.getApptDateID());			
			// Keeps the first value of each tag in pid, rowID order and ignores later duplicates,
			// e.g. two rows for one tag with pids 1 and 2 keep the pid 1 value.
			c = db.rawQuery("select tag,data,pid,rowID from custom_data where apptID="+theAppt.getApptDateID()+" order by pid, rowid", null);
			
			if(c.getCount()>0) {
				c.moveToPosition(0);
				
				while(!c.isAfterLast()) {
					if(!fieldValues.containsKey(c.getString(0))) {
						Log.v("Job Tag",c.getString(0) + "="  + c.getString(1));
						fieldValues.put(c.getString(0), c.getString(1));
					}
					c.moveToNext();
				}
			}
			
			if(!c.isClosed()) c.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c!=null && !c.isClosed()) c.close();
		}
		
		try{
			// Check if the user is a lead worker
			SharedPreferences prefs = getActivity().getSharedPreferences("CFG", Context.MODE_PRIVATE);
			ArrayList<String[]> customFields;
	        try {
	        	// The user's own fields are stored as a serialized list of two-string arrays, and
	        	// a serialized empty list is the default. put overwrites, so a user field beats an
	        	// appointment field with the same tag.
	        	customFields = (ArrayList<String[]>) ObjectSerializer.deserialize(prefs.getString("USER_CUSTOMFIELDS", ObjectSerializer.serialize(new ArrayList())));
	        } catch (IOException e) {
	        	customFields = new ArrayList<String[]>();
	        }
	        for(int i =0;i < customFields.size();i++) {
	    		String[] data = customFields.get(i);
	    		fieldValues.put(data[0],data[1]);
	    	}
	        
	        // Lead-worker status is looked up only when #User.ID# is present. Without it, with a
	        // non-numeric id, or with no appt_ops row, isLeadWorker stays false.
	        if(fieldValues.containsKey("#User.ID#")) {
		        int id = Integer.parseInt((String) fieldValues.get("#User.ID#"));
		        c = db.rawQuery("select isLeadWorker from appt_ops where apptDateID="+theAppt.getApptDateID()+" and opID="+id, null);
		        if(c.getCount()>0) {
		        	c.moveToPosition(0);
		        	isLeadWorker = c.getInt(0)==0 ? false : true;
		        }
	        }
	        
	        if(!c.isClosed()) c.close();

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(c!=null && !c.isClosed()) c.close();
		}
       
		try {
		 	LinearLayout base = v.findViewById(R.id.llFormContainer);
		 	
		 	base.removeAllViews();
			System.out.println("select f.formID,f.formName, completed,summaryTxt,visibility from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID="+theAppt.getApptDateID()+" order by formName");
			// Columns are read by index below: 0 formID, 1 formName, 2 completed, 4 visibility, 5
			// multiple, 6 opCompletion. The left join gives a null formID when forms has no match,
			// so that row's tag is null and a click shows the error toast.
			c = db.rawQuery("select f.formID,f.formName, completed,summaryTxt,visibility,multiple, opCompletion from appt_forms as af left join forms as f on af.formID=f.formID where apptDateID="+theAppt.getApptDateID()+" and jobStatus="+js+" order by listorder", null);	        
			
	        DatabaseUtils.dumpCursor(c);
	        
			if(c.getCount()>0) {
		        // Setup class of data and retrieve the forms attached to the task and jobStatus
	        	int rowCount=0;
	        	boolean visible = true;
	        	c.moveToFirst();
	            while (!c.isAfterLast()) {
	            	// Forms with opCompletion 1 are listed only for lead workers.
	            	if(c.getInt(6)==1 && isLeadWorker==false) {
	            		c.moveToNext();
	            		continue;
	            	}
	            	// Hidden rows are skipped before formGrp is updated, so they never start or
	            	// end a multiple group.
	            	visible = isFormVisible(fieldValues,c.getString(4));
	            	
	            	if(!visible) {
	            		c.moveToNext();
	            		continue;
	            	}
	            	// When the name changes and the previous shown form was marked multiple, an
	            	// add-another entry for that form goes after its last row. For example, rows
	            	// A, A, B with A multiple show A, A, +A, B.
	            	if(formGrp.has("formName") && !formGrp.get("formName").equals(c.getString(1)) && formGrp.get("multiple").equals("1")) {
	            		LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.jobdetails_formentry, base, false);
	            		view.setTag(formGrp);
	            		
	    				TextView tv = view.findViewById(R.id.jobdetails_formentry_form);
	    				tv.setText((String)formGrp.get("formName"));	    				
	            		
	    				
	    				ImageView img = view.findViewById(R.id.jobdetails_formentry_img);
	    				img.setVisibility(View.GONE);
	    				img = view.findViewById(R.id.jobdetails_formentry_bullet);
	    				img.setImageResource(R.drawable.ic_plus);
	    				
	    				base.addView(view);
	            	}
	            	// rowCount counts only rows actually shown, so a result whose rows are all
	            	// filtered out still gets the placeholder.
	            	rowCount++;
	            	LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.jobdetails_formentry, base, false);
	            	
	            	view.setTag(c.getString(0));
	            	
					TextView tv = view.findViewById(R.id.jobdetails_formentry_form);
					tv.setText(c.getString(1));
					
					
					ImageView img = view.findViewById(R.id.jobdetails_formentry_img);
					// Only the exact text "100" counts as sent; any other value clears
					// formsComplete and blocks submission.
					if(c.getString(2).equals("100")) {
						img.setImageResource(R.drawable.formsent);
					} else {
						img.setImageResource(R.drawable.formnotsent);
						formsComplete=false;
					}
					
					view.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View v) {
       	            		if (v.getTag()==null) {
	            				Toast.makeText(context, "Unable to find application", Toast.LENGTH_LONG).show();
	            				return;
      	            		}
       	            		Intent newIntent = new Intent(context, FormViewer.class);
       	            		newIntent.putExtra("appt", theAppt);
	            			// The tag holds formID as text, and the FILL_FORM result makes
	            			// onActivityResult rebuild this list.
	            			newIntent.putExtra("formID", Integer.parseInt((String) v.getTag()));
	            			newIntent.putExtra("remoteFormData", "");
		    				newIntent.putExtra("savedFormID", 0);
		    				startActivityForResult(newIntent, FILL_FORM);
	            		}
	            	});
	            	
					base.addView(view);
					
					// remember this row's columns for the multiple-entry check
	        		int columnCount = c.getColumnCount();
        			// Every column is copied, with null stored as an empty string, so formName and
        			// multiple can be compared as strings.
        			for (int i = 0; i < columnCount; i++) {
        				String columnName = c.getColumnName(i);  
        				if (columnName != null) {
        					try {	        						        							
        						if( c.getString(i) != null){
        							Log.d("TAG_NAME", c.getString(i));
        							formGrp.put(c.getColumnName(i), c.getString(i)+"");
        						}else {
        							formGrp.put(c.getColumnName(i), "");
        						}
        					}catch (Exception e) {
        						Log.d("TAG_NAME", e.getMessage());
        					}
        				}     
        			}
	            	c.moveToNext();
	            }
	
	            // Rows existed but none passed the lead-worker and visibility checks.
	            if(rowCount==0) {
	            	LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.jobdetails_formentry, base, false);
	            	
					
					TextView tv = view.findViewById(R.id.jobdetails_formentry_form);
					tv.setText("No forms are needed to be complete");
					
					
					ImageView img = view.findViewById(R.id.jobdetails_formentry_img);
					img.setVisibility(View.INVISIBLE);								
					
					base.addView(view);
	            } else {
	            	// The loop adds an add-another entry only when the name changes, so the final
	            	// group gets its entry here.
	            	if(formGrp.has("formName") && formGrp.get("multiple").equals("1")) {
	            		LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.jobdetails_formentry, base, false);
	            		view.setTag(formGrp);
	            		
	    				TextView tv = view.findViewById(R.id.jobdetails_formentry_form);
	    				tv.setText((String)formGrp.get("formName"));
	    				
	    				
	    				ImageView img = view.findViewById(R.id.jobdetails_formentry_img);
	    				img.setVisibility(View.GONE);
	    				img = view.findViewById(R.id.jobdetails_formentry_bullet);
	    				img.setImageResource(R.drawable.ic_plus);
	    				
	    				base.addView(view);
	            	}
	            }
			} else {
            	LinearLayout view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.jobdetails_formentry, base, false);

				TextView tv = view.findViewById(R.id.jobdetails_formentry_form);
				tv.setText("No forms are needed to be complete");
				
				
				ImageView img = view.findViewById(R.id.jobdetails_formentry_img);
				img.setVisibility(View.INVISIBLE);
				
				base.addView(view);	
			}
			
			Button b = v.findViewById(R.id.butSubmitJob);
			// The listener is replaced on each showForms run and captures that run's status id js.
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!formsComplete) {
						Toast.makeText(context, "Please complete all applications before submitting the task", Toast.LENGTH_LONG).show();
						return;
					} else {
						try {
							ContentValues values = new ContentValues();
							values.put("jobStatus", js);	
							SQLiteDatabase db = AltaRix.sql.getDB();
							// The chosen status is saved locally before any upload or further
							// screen.
							db.update("appointments", values, "apptDateID=?", new String[]{theAppt.getApptDateID()});
						
							// Statuses 1 and 2 are queued for the server, and then the activity
							// restarts from its own intent. Other statuses open
							// TaskFormSubmission, whose OK result finishes this activity.
							if(theAppt.getJobStatus().equals("1") || theAppt.getJobStatus().equals("2")){
								
								try{
									// queue the new job status for upload
									StringBuffer postData = new StringBuffer();
					
									// The body has the form apptID=12&jobID=34&status=2, where
									// jobID carries the appointment date ID.
									postData.append("apptID="+theAppt.getApptID());
									postData.append("&jobID="+theAppt.getApptDateID());
									postData.append("&status="+String.valueOf(js));
					
									HttpReq req = new HttpReq("submitJob.phtml", postData.toString().getBytes(), "POST", "Job", true, null, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie());
									
									AltaRix.httpComms.addRequest(req);
									Toast.makeText(context, "Your job has been scheduled to update", Toast.LENGTH_LONG).show();		
									
									Intent in = getActivity().getIntent();
									getActivity().finish();
									startActivity(in);
								}catch(Exception e) {
									e.printStackTrace();
								}		
							}
							else{
								Intent newIntent = new Intent(context,TaskFormSubmission.class);
								newIntent.putExtra("appt", theAppt);
								startActivityForResult(newIntent, SUBMIT_APPS);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
	    } catch(Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	if(c!=null) c.close();
	    }
	    
    }
    
    
    // logic to figure out if the form should be shown
    public boolean isFormVisible(HashMap remoteData, String dependency) {
    	 
		// A missing or empty condition always shows the form.
		if(dependency==null || dependency.equals("")) return true; 
		
		String quDependency = dependency;
		// Only upper-case OR and AND with a space on each side become Java operators.
		quDependency = quDependency.replace(" OR ", " || ");
		quDependency = quDependency.replace(" AND ", " && ");
				
        // A token is a run of letters, digits and dots between hashes, such as #Job.Type#. The
        // matcher walks the condition text as it was before any replacement.
        Matcher hashesMatcher = Pattern.compile("#[0-9A-Za-z\\.]*#", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(quDependency);        

        while(hashesMatcher.find()) {
        	System.out.println(hashesMatcher.group());
        	String data = "";
        	// A tag with no entry becomes an empty string. A stored null becomes the text null
        	// through String.valueOf.
        	if (remoteData.containsKey(hashesMatcher.group())) {
        		data = (String) remoteData.get(hashesMatcher.group());        		
        	}
        	// escape the value so it stays a single string literal in the expression
        	String literal = '"' + String.valueOf(data).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    		// For example, #Job.Type# holding Gas turns #Job.Type#.equals("Gas") into
    		// "Gas".equals("Gas"). quoteReplacement stops a $ or backslash in the literal from
    		// being read as a group reference.
    		quDependency = quDependency.replaceAll(hashesMatcher.group(), Matcher.quoteReplacement(literal));
        }
        
        System.out.println("qu dependency after:" +quDependency);
        // Creating interpreter
        Interpreter interpreter = new Interpreter();
        // Evaluating expression
        try {
        	// Each call uses a new interpreter. The condition is assigned to res so its value can
        	// be read back.
        	interpreter.eval("res = ("+quDependency+");");

        	
        	System.out.println("Beanshell output=" + (interpreter.get("res")) + ", is true=" + (interpreter.get("res").equals(true)));
        	// Only a Boolean true shows the form. A false or non-boolean result, a null res (whose
        	// equals call throws), or an evaluation error all fall through to false.
        	if(interpreter.get("res").equals(true)) return true;           
        } 
        catch (EvalError e) {
        	e.printStackTrace();
        }      
        catch (Exception e) {
        	e.printStackTrace();
        }
        
    	return false;	
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Appt is stored as Serializable so onCreate can restore it along with the tab name.
        outState.putString(KEY_CONTENT, mContent);
        outState.putSerializable("appt", theAppt);
    }

	public void setAppts(ArrayList<Appt> appts) {
	}


	public void httpError(String errorMsg) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VIEW_DOC and any other request codes are ignored.
		switch (requestCode) {
		case FILL_FORM: 
			if (resultCode == Activity.RESULT_OK) {
	            // getView returns the scroll view from onCreateView, which contains the spinner
	            // and form container that showForms looks up.
	            showForms(getView());
	        }
			break;
		case SUBMIT_APPS:
			if(resultCode == Activity.RESULT_OK) {
				// Passes success on to the screen that started the host activity.
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			}
				break;
		}
	}
}
