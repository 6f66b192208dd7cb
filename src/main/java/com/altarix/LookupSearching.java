/*
 * Runs a lookup search and lets the user pick one result row to send back to the calling screen.
 * onCreate reads the lookup id, search terms and visible columns from the Intent, shows a progress
 * dialog and starts run() on a worker thread. run() reads the stored lookup definition from the
 * SQLite lookups table. Its first line decides between posting the search to the server through
 * doInBackground, whose reply goes to processHttp or httpError, and filtering the stored rows
 * locally. Each path fills the shared searchRes vector and queues showResult on the UI thread,
 * which draws the rows and dismisses the dialog. onClick marks a row and getSelectedOptions
 * returns that row's columns as the activity result.
 */
package com.altarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;
import com.melretix.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The activity is its own worker Runnable and its own HttpCallback, so run(), the HTTP callbacks
 * and the UI handlers all share the fields below.
 */
public class LookupSearching extends Activity implements Runnable, HttpCallback, View.OnClickListener {

	private ProgressDialog pd = null;
	private Context context;
	private String lookupID = null;
	private String searchTerms;
	/**
	 * Holds the result rows as LookupItem objects. It is filled on the worker thread and then read
	 * on the UI thread by showResult, onClick and getSelectedOptions. An item's index here is also
	 * the id given to its text view.
	 */
	private Vector searchRes = new Vector();
	/**
	 * An empty string shows every column of a row.
	 */
	private String sVisibleCols;

	private Thread t;
	private BroadcastReceiver logoutReceiver;
	/**
	 * Only ever false in this code, so selection is single: onClick clears the other rows and
	 * getSelectedOptions takes the first checked item.
	 */
	private boolean bMultiSelect = false;

	/**
	 * Holds the last text view built by showLine or showResult; each row keeps its own view
	 * through LookupItem.setView.
	 */
	private TextView tv;
	private ScrollView scrollView;
	/**
	 * parseLine pulls extra lines from this parser when a quoted item spans line breaks, so it
	 * must be the parser that produced the line being split.
	 */
	private HttpResParser parser;
	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * These are fields rather than locals so that cancelLookup, running on the UI thread, can
	 * release the connection and streams that doInBackground is using.
	 */
	HttpURLConnection hc = null;
	InputStream dis = null;
	OutputStream dos = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent myIntent = getIntent();
		lookupID = myIntent.getStringExtra("lookupID");
		searchTerms = myIntent.getStringExtra("searchTerms");
		sVisibleCols = myIntent.getStringExtra("visibleCols");// The format for this will be (for example) 1:3:5 separated by colons

		context = this;
		IntentFilter issueFilter = new IntentFilter();
		String sAction = "com.melreTix.ACTION_LOGOUT";
		issueFilter.addAction(sAction);

		ExceptionHandler.register(this, "https://trace.example/phone1_6/trace.phtml");

		setContentView(R.layout.lookupresults);
		scrollView = this.findViewById(R.id.lookupRes_scrollView);

		// The dialog starts non-cancelable; run() makes it cancelable only for a server search.
		if (pd == null) {
			pd = ProgressDialog.show(LookupSearching.this, "Searching", "Please Wait", true, false);
		}

		final Button btnSelect = findViewById(R.id.lookupresult_select);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getSelectedOptions();
			}
		});

		// The search runs off the UI thread because run() queries the database and may make a
		// blocking network call; its results come back through runOnUiThread.
		t = new Thread(this);
		t.start();
	} // onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posts the form-encoded body to lookup.phtml on the server, synchronously on the calling
	 * worker thread. A non-200 status, an empty body or any caught exception leaves a non-empty
	 * error string, which goes to httpError; otherwise the whole body goes to processHttp. The
	 * callback sits in the finally block, so exactly one of the two runs per call.
	 */
	protected void doInBackground(String httpPost) {
		String response = "";
		StringBuffer responseBuf = new StringBuffer();
		int responseCode = 0;
		String error = "";
		boolean bGzipHeader = false;

		System.out.println("postvars:" + httpPost);

		HttpComms comms = AltaRix.httpComms;

		try {
			hc = (HttpURLConnection) new URL(comms.getServerAddr() + "lookup.phtml").openConnection();

			hc.setRequestMethod("POST");

			hc.setConnectTimeout(15000);
			hc.setReadTimeout(15000);
			hc.setDoOutput(true);
			hc.setRequestProperty("User-Agent", "Lookup Client Android");
			hc.setRequestProperty("Authorization", "Basic <BASE64_CREDENTIALS>");
			hc.setRequestProperty("Accept", "*/*");
			// The length comes from the same default-charset bytes that are written below, so
			// header and body agree.
			hc.setRequestProperty("Content-Length", Integer.toString(httpPost.getBytes().length));
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			dos = hc.getOutputStream();
			dos.write(httpPost.getBytes());
			dos.close();

			// A status other than 200 becomes an error such as "404:Not Found" in the else branch.
			responseCode = hc.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sHeader = hc.getHeaderField("Content-Encoding");
				if (sHeader != null) {
					bGzipHeader = sHeader.equals("gzip");
				}
				// If the response is compressed we return an InputStream that decompresses as it reads
				if (bGzipHeader) {
					dis = new GZIPInputStream(hc.getInputStream());
				} else {
					dis = hc.getInputStream();
				}
				int iRead = -1;
				// The reply is UTF-8 text, decoded one char at a time.
				InputStreamReader reader = new InputStreamReader(dis, "UTF-8");
				// Reads one decoded char at a time into responseBuf until end of stream.
				while ((iRead = reader.read()) != -1) {
					responseBuf.append((char) iRead);
				}
				dis.close();
				if (responseBuf.length() <= 0) {
					error = "Empty response from server";
				}
			} else {
				// Failed HTTP error
				response += responseCode;
				response += ":" + hc.getResponseMessage();
				error = response;
			}
		} catch (MalformedURLException me) {
			me.printStackTrace();
			error = me.toString();
		} catch (SocketTimeoutException se) {
			response = se.getMessage();
			System.out.println(response + "::");
			error = response;
		} catch (IOException e) {
			e.printStackTrace();
			error = e.toString();
		} finally {
			// Clearing the fields here lets a later cancelLookup skip a connection that is already
			// released.
			if (hc != null) {
				hc.disconnect();
				hc = null;
			}
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException ioe) {
			}
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException ioe) {
			}

			if (error.equals("")) {
				processHttp("Lookup", responseBuf.toString());
			} else {
				httpError(error);
			}
		}
	}

	/**
	 * Called from the progress dialog's cancel listener on the UI thread. It releases the
	 * connection and streams shared with doInBackground, nulling each so a second release is
	 * skipped.
	 */
	protected void cancelLookup(boolean bDisconnect) {
		if (hc != null) {
			hc.disconnect();
			hc = null;
		}
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (IOException ioe) {
		}
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * The stored data's first line holds settings split by "$$*$$". Index 1 is the field
	 * separator, index 2 the quote character ('"' when empty), and index 3 equal to "1" selects a
	 * server search. Search terms are "column|text" pairs joined by "~". For example "0|ann~2|12"
	 * asks column 0 to contain "ann" and column 2 to contain "12".
	 */
	public void run() {
		// The parser is non-null from the start, even when no stored row is found.
		parser = new HttpResParser("");
		Cursor cLookups = null;
		try {
			cLookups = AltaRix.sql.getDB().rawQuery("select data from lookups where lookupID=?", new String[] { String.valueOf(lookupID) });
			int iCount = cLookups.getCount();
			if (iCount > 0) {
				// read from SQLite
				cLookups.moveToPosition(0);

				System.out.println("searchTerms:" + searchTerms);
				parser = new HttpResParser(cLookups.getString(0));
				String line = parser.getNextLine();
				StringBuilder req = new StringBuilder();
				String params[] = line.split("\\$\\$\\*\\$\\$");
				// An empty separator field throws here; the outer catch takes it, and the finally
				// block still shows the (empty) results.
				char separator = params[1].charAt(0);
				char quote = params[2].length() > 0 ? params[2].charAt(0) : '"';
				cLookups.close();
				String searchParams[] = searchTerms.split("~");

				if (params[3].equals("1")) {
					boolean connected = AltaRix.httpComms.isNetworkAvailable();
					if (connected) {
						req.append("lookupID=");
						req.append(lookupID);
						req.append("&numSrchItems=");
						req.append(searchParams.length);
						// For the terms "0|ann~2|12" and lookup 7, this builds
						// lookupID=7&numSrchItems=2&columnIdx_0=0&srchTxt_0=ann&columnIdx_1=2&srchTxt_1=12.
						// A term without "|" still sends an empty srchTxt.
						for (int i = 0; i < searchParams.length; i++) {
							String searchBits[] = searchParams[i].split("\\|");
							req.append("&columnIdx_" + i + "=");
							req.append(searchBits[0]);
							req.append("&srchTxt_" + i + "=");
							if (searchBits.length > 1) {
								try {
									req.append(URLEncoder.encode(searchBits[1], "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}

						// Only hReq.getData() is used below; it becomes the body posted by
						// doInBackground.
						HttpReq hReq = new HttpReq("lookup.phtml", req.toString().getBytes(), "GET", "Lookup", false, this, AltaRix.httpComms.getBoundary(), AltaRix.httpComms.getCookie());

						pd.setCancelable(true);
						pd.setCanceledOnTouchOutside(false);
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								runOnUiThread(new Runnable() {
									public void run() {
										cancelLookup(true);
										Toast.makeText(getApplication().getBaseContext(), "Lookup cancelled", Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						// processHttp or httpError queues one showResult, and the finally block
						// below queues another. The second call rebuilds the same list and finds
						// pd already null.
						doInBackground(new String(hReq.getData()));
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplication().getBaseContext(),
										"Unable to search.  No internet connection is available.", Toast.LENGTH_LONG).show();
								showResult();
							}
						});
					}
				} else {// offline search
					// Each stored row after the two header lines is split with the stored quote
					// and separator. A row is kept only if every term matches. A term with text
					// matches when that text is a case-insensitive substring of its column; a term
					// without "|" always counts. With "0|ann", the row "Anna,12" matches because
					// "anna" contains "ann".
					try {
						searchRes.setSize(0);
						// We get the number of columns
						parser.getNextLine();
						String nextItemLine = parser.getNextLine();
						Vector vTmp = new Vector();

						while (true) {
							try {
								vTmp = parseLine(nextItemLine, quote, separator);
								int matches = 0;
								for (int s = 0; s < searchParams.length; s++) {
									String searchBits[] = searchParams[s].split("\\|");
									if (searchBits.length > 1) {
										System.out.println("vTmp size:" + searchBits.length);
										// A column index past the row's end throws
										// ArrayIndexOutOfBoundsException, which the inner catch
										// takes, so only that row is skipped.
										String columnText = ((String) vTmp.elementAt(Integer.parseInt(searchBits[0]))).toLowerCase();
										if (columnText.indexOf(searchBits[1].toLowerCase()) >= 0) {
											matches++;
										}
									} else {
										matches++;
									}
								}
								if (matches == searchParams.length) {
									System.out.println("found ***:" + nextItemLine);
									LookupItem li = new LookupItem(vTmp);
									searchRes.addElement(li);
								}
							} catch (ArrayIndexOutOfBoundsException oobe) {
								System.out.println("out of bounds:" + oobe.getMessage());
							} catch (IOException ne) {
							}
							// parseLine may already have consumed lines for a multi-line quoted
							// item, so reading continues after them.
							nextItemLine = parser.getNextLine();
							if (nextItemLine == null)
								break;
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						System.out.println("array exception:"+e.getMessage());
					}
				}
			}
			cLookups.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cLookups != null && !cLookups.isClosed()) {
				cLookups.close();
			}
			// Dismiss the dialog and display the results
			runOnUiThread(new Runnable() {
				public void run() {
					showResult();
				}
			});
		}
	}

	/**
	 * Takes the columns of the first checked row and appends "$$**$$" after each one. For example,
	 * [Ann, 12] becomes "Ann$$**$$12$$**$$". The joined value is returned under "lookupVal" with
	 * RESULT_OK and the activity finishes. With nothing checked, it shows a prompt and the screen
	 * stays open.
	 */
	public void getSelectedOptions() {
		Vector vSelLookupVal = new Vector();

		if (!bMultiSelect) {
			for (int i = 0; i < searchRes.size(); i++) {
				LookupItem e = (LookupItem) searchRes.elementAt(i);
				if (e != null) {
					if (e.getChecked()) {
						vSelLookupVal = e.getTxt();
						break;
					}
				}
			}
		}

		if (vSelLookupVal.size() <= 0) {
			// Nothing is selected, so ask the user to pick an item and stay on this screen
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please select an item from the list")
					.setCancelable(false)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			android.app.AlertDialog endMessage = builder.create();
			endMessage.getWindow().setFlags(
					android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			endMessage.show();
		} else {
			// Get the value of the lookup and concatenate them, then return to caller.
			StringBuilder tmpLookupVal = new StringBuilder();
			for (int i = 0; i < vSelLookupVal.size(); i++) {
				tmpLookupVal.append(vSelLookupVal.elementAt(i));
				tmpLookupVal.append("$$**$$");
			}
			Bundle b = new Bundle();
			b.putBoolean("multiSelect", bMultiSelect);
			b.putString("lookupVal", tmpLookupVal.toString());
			Intent i = new Intent();
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	public void processHttp(String caller, String response) {
		System.out.println("response:" + response);
		Vector vTmp = new Vector();
		parser = new HttpResParser(response);

		parser.init(response);

		String line = parser.getNextLine();// number of columns
		// Old results are cleared before any new ones are added.
		searchRes.removeAllElements();
		if (!line.equals("0")) {
			line = parser.getNextLine();
			// The body runs before the null test, so the first row is parsed before any end check.
			do {
				try {
					vTmp = parseLine(line, '"', ',');
					LookupItem li = new LookupItem(vTmp);
					searchRes.addElement(li);
				} catch (IOException e) {
				}
				line = parser.getNextLine();
			} while (line != null);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				showResult();
			}
		});
	}

	@Override
	public void httpError(final String error) {
		// Clearing the results makes showResult show "No Results Found" under the error toast.
		searchRes.removeAllElements();
		System.out.println("response error:" + error);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplication().getBaseContext(), "Error: Unable to search - " + error, Toast.LENGTH_LONG).show();
				showResult();
			}
		});
	}

	/**
	 * Checks that the whole string is base64 text: groups of four alphabet chars, with the last
	 * group ending in at most two '=' pads. For example, "QUJD" passes and "QUJ" fails. The ^ and
	 * $ anchors make find() test the entire string.
	 */
	public boolean isBase64(String base64) {
		String regex = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
		Pattern pTmp = Pattern.compile(regex);
		Matcher mTmp = pTmp.matcher(base64);
		if (mTmp.find()) {
			System.out.println("true");
			return true;
		} else {
			System.out.println("false");
			return false;
		}
	}

	/**
	 * Builds one row from the lookupres_item layout. Text columns are joined with ", ", so [Ann,
	 * 12] shows "Ann, 12, ". A column starting with "http" is instead loaded by Picasso into the
	 * thumbnail, which then becomes visible. The text view's id is iIdx so that onClick can find
	 * the item in searchRes.
	 */
	private void showLine(LookupItem vLine, int iIdx, LinearLayout mainll) {

		StringBuilder tmp = new StringBuilder();
		Vector fullLine = vLine.getTxt();
		RelativeLayout rlItem = (RelativeLayout) LayoutInflater.from(LookupSearching.this).inflate(R.layout.lookupres_item, null);
		final ImageView ivThumb = rlItem.findViewById(R.id.ivThumbnail);
		ivThumb.setVisibility(View.GONE);
		tv = rlItem.findViewById(R.id.tvText);
		tv.setId(iIdx);
		tv.setClickable(true);
		tv.setOnClickListener(this);
		tv.setTextColor(0xff000000);
System.out.println("this.sVisibleCols"+sVisibleCols);
		Picasso.with(context).setLoggingEnabled(true);
		if (sVisibleCols.equals("")) {
			// A row with no parsed columns adds no view at all.
			if (fullLine == null) {
				return;
			}
			//  Display all columns
			System.out.println("vLine.size()"+fullLine.size());
			for (int j = 0; j < fullLine.size(); j++) {
				try {
					String txt = (String) fullLine.elementAt(j);
					if (!txt.startsWith("http")) {
						tmp.append(txt);
						tmp.append(", ");
					} else {
						try {
							Picasso.with(context).load(txt).into(ivThumb);
							ivThumb.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}//most likely we've got a line that has insufficient columns
			}
		} else {
		// Here we process the visible cols
			String sCols[] = sVisibleCols.split("\\:");
			for (int i = 0; i < sCols.length; i++) {
				try {
					String txt = (String)fullLine.elementAt(Integer.parseInt(sCols[i]));
					if (!txt.startsWith("http")) {
						tmp.append(txt);
						tmp.append(", ");
					} else {
						try {
							Picasso.with(context).load(txt).into(ivThumb);
							ivThumb.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (ArrayIndexOutOfBoundsException ae) {
				} catch (NullPointerException e) {
				}
			}
		}
System.out.println("displaying:"+tmp.toString());
		tv.setText(tmp.toString());
		tv.setTextColor(0xff444444);
		// The stored view is what onClick clears when another row is picked.
		vLine.setView(tv);

		mainll.addView(rlItem); //add the line in
	}

	/**
	 * Rebuilds the whole list on each call, then dismisses the progress dialog.
	 */
	private void showResult() {
		layoutParamsChild.setMargins(10, 5, 10, 5);
		final LinearLayout mainll = new LinearLayout(LookupSearching.this);
		mainll.setOrientation(LinearLayout.VERTICAL);

		scrollView.removeAllViews();
		mainll.removeAllViews();
System.out.println("this.searchRes.size():"+this.searchRes.size());
		if (searchRes.size() > 0) {// we have results
			for (int i = 0; i < searchRes.size(); i++) {//displaying results
				LookupItem litem = (LookupItem) searchRes.elementAt(i);
				showLine(litem, i, mainll);
			}
			final EditText etSearch = findViewById(R.id.etRefine);
			// On each keystroke, the list is cleared and only the items whose column vector text
			// contains the typed text are re-added. Re-added rows keep their original index as id,
			// so taps still map to the right item.
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					LookupItem li;
					String search = arg0.toString();
					mainll.removeAllViews();
					for (int i = 0; i < searchRes.size(); i++) {
						li = (LookupItem) searchRes.elementAt(i);
						if (li != null) {
							if (li.getTxt() != null) {
								// This tests the Vector's bracketed toString, such as "[ann, 12]",
								// with both sides lowercased.
								if (li.getTxt().toString().toLowerCase().contains(search.toLowerCase())) {
									showLine(li, i, mainll);
								}
							}
						}
					}
				}
			});
		} else {// no results
			// This branch shows a single "No Results Found" line when searchRes is empty.
			LinearLayout ll = new LinearLayout(LookupSearching.this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(layoutParamsChild);
			tv = new TextView(context, null, R.style.LookupItem);
			tv.setLayoutParams(layoutParams);
			tv.setTextColor(0xff000000);
			tv.setText("No Results Found");
			tv.setTextColor(0xff444444);
			tv.setSingleLine();

			ll.addView(tv);
			mainll.addView(ll);
		}
		scrollView.addView(mainll);

		// Dismiss the dialog and display the results
		if (pd != null) {
			try {
				pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Setting pd to null makes later showResult calls skip the dismiss.
			pd = null;
		}
	}

	/**
	 * Splits one row into columns. quote is the character that encloses an item and separator is
	 * the one that separates items. With quote '"' and separator ',', the line "a",b gives [a, b].
	 * Returns null only for a null line.
	 */
	private Vector parseLine(String s, char quote, char separator) throws IOException {
		if (s == null)
			return null;

		Vector itemColl = new Vector();

		boolean inside = false;
		StringBuffer myString = new StringBuffer();
		String tmpItem;

		tmpItem = s;
		// Example: with quote '"' and separator ',', the line "a followed by the line b",c gives
		// [a\nb, c]. The first line ends inside the quotes, so a newline is added and b",c is
		// read.
		do {// This do/while will cope with the item spanning linebreaks
			if (inside) {
				myString.append("\n");// add the break
				tmpItem = parser.getNextLine();
				if (tmpItem == null) {
					// If the data ends inside a quote, the partial item is kept, ending with the
					// added newline.
					break;
				}
			}
			for (int i = 0; i < tmpItem.length(); i++) {
				char ch = tmpItem.charAt(i);
				if (ch == quote) {
					// a doubled quote inside an item stands for one literal quote
					if (inside && tmpItem.length() > i + 1 && tmpItem.charAt(i + 1) == quote) {
						myString.append(tmpItem.charAt(i + 1));
						i++;
						continue;
					}
					inside = !inside;
					// keep quotes that sit in the middle of an item rather than at its edges
					if (i > 2 && tmpItem.charAt(i - 1) != separator && tmpItem.length() > i + 1 && tmpItem.charAt(i + 1) != separator) {
						myString.append(ch);
					}
				} else if (ch == separator && !inside) {// we've hit a new item in our line
					// An empty field still adds an item, so a,,b gives [a, , b].
					itemColl.addElement(myString.toString());
					myString = new StringBuffer();
					continue;//don't save the separator
				} else {
					myString.append(ch);// if we're here then we're not opening/closing the item
				}
			}
		} while (inside);

		// A line ending in the separator therefore gets a trailing empty item.
		itemColl.addElement(myString.toString());// Add the remaining item into the vector

		return itemColl;
	}

	@Override
	public void onClick(View v) {
		int selId = v.getId();
		// Change the selected state of the clicked item
		System.out.println("item clicked:" + selId);
		if (!bMultiSelect) {
			// first unselect all the others
			for (int i = 0; i < searchRes.size(); i++) {
				LookupItem li = (LookupItem) searchRes.elementAt(i);
				li.setChecked(false);
				View itemView = li.getView();
				itemView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		//now select/unselect this one
		LookupItem li = (LookupItem) searchRes.elementAt(selId);
		li.setChecked(!li.getChecked());
		if (li.getChecked()) {
			v.setBackgroundColor(Color.parseColor("#FFFD9A01"));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Represents one result row: its parsed columns, its checked flag, and the text view last
	 * drawn for it, which stays null until showLine runs.
	 */
	private class LookupItem {

		private boolean checked;
		private Vector itemCSV;
		private View v;

		LookupItem(Vector itemCSV) {
			this.itemCSV = itemCSV;
			checked = false;
			this.v = null;
		}

		public void setChecked(boolean chk) {
			checked = chk;
		}

		public void setView(View v) {
			this.v = v;
		}

		public View getView() {
			return v;
		}

		public Vector getTxt() {
			return itemCSV;
		}

		public boolean getChecked() {
			return checked;
		}
	}

}
