/*
 * Models one page of a form: an ordered list of questions plus, for pages that take repeated
 * entries, a list of answer rows whose cells line up with the questions by position. The page is
 * filled through addQuestion and the answer-row methods. It is then written out either as a
 * line-based text record by toString or as JSON by toJSON. Both writers branch on multipleAnswers
 * being "1": then they emit every answer row, otherwise one answer per question taken from that
 * question's selected answer. When JSON is built, _getFormattedAnswer turns image and signature
 * answers into Base64 PNG data.
 */
package com.altarix.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.altarix.Base64;
import com.altarix.FileUtils;
import com.altarix.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormPage implements Serializable{
	private String id;		//internal Id
	private String title;
	/**
	 * Questions in display order; a question's index here is the index of its cell in every answer
	 * row.
	 */
	private Vector<FormPageQu>	vQus;
	/**
	 * Answer rows for multi-answer pages; each row is a Vector of String cells, and cell j belongs
	 * to question j.
	 */
	private Vector<Vector> vAnswers;
	/**
	 * "1" marks a multi-answer page and any other value means single-answer. Neither constructor
	 * sets it, so it must be set before isMultiAnswer, toString or toJSON is called.
	 */
	private String multipleAnswers;
	String calculation;
	String calcTotal;	//this variable holds the total of the whole page
	private int pageViewedTimes = 0;

	/**
	 * Filled from a comma-separated string by setMultiAnsOrder; both constructors start it as an
	 * empty array.
	 */
	private String[] multiAnsOrder;
	
	public boolean isMultiAnswer(){
		if( multipleAnswers.equals("1")) return true;
		else return false;
	}

	/**
	 * Reads cell col of answer row row; both indices must be in range and the cell must hold a
	 * String.
	 */
	public String getAnswer( int row, int col ){
		return (String)vAnswers.get(row).get(col);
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
	
	public FormPage(){
		id = "";
		title = "";
		vQus = new Vector<FormPageQu>();
		vAnswers = new Vector<Vector>();
		calculation = "";
		calcTotal = "0";
		multiAnsOrder = new String[0];
	}
	
	public FormPage( String idStr, String ttl ){
		id = idStr;
		title = ttl;
		vQus = new Vector<FormPageQu>();
		vAnswers = new Vector<Vector>();
		calculation = "";
		calcTotal = "0";
		multiAnsOrder = new String[0];
	}
	
	/**
	 * Creates a question with the given settings, appends it to the page and returns it for
	 * further setup. setDefaultAns runs while no answer is set, so the new question's selected
	 * answer starts as the default.
	 */
	public FormPageQu addQuestion( String idStr, String ttl, String ctrl, String req, String dflt, String valType, String val ){
		FormPageQu qu = new FormPageQu();
		qu.setId( idStr );
		qu.setTitle( ttl );
		qu.setControl( ctrl );
		qu.setRequired(req);
		qu.setDefaultAns(dflt);
		qu.setValidation(val);
		qu.setValidationType(valType);
		vQus.add(qu);
		return qu;
	}
	
	public Vector<FormPageQu> getQuestions(){
		return vQus;
	}
	
	public FormPageQu getQuestion( int posn ){
		return vQus.get(posn);
	}	
	/**
	 * Returns the index of the first question whose id equals qid, or -1 if none matches;
	 * getQuById does the same search but returns the question or null.
	 */
	public int locateQu( String qid ){
		FormPageQu qu;
		for( int i = 0; i < vQus.size(); i++ ){
			qu = vQus.elementAt(i);
			if( qu.getId().equals(qid) ){
				return i;
			}
		}
		return -1;
	}
	public FormPageQu getQuById( String qid ){
		FormPageQu qu;
		for( int i = 0; i < vQus.size(); i++ ){
			qu = vQus.elementAt(i);
			if( qu.getId().equals(qid) ){
				return qu;
			}
		}
		return null;
	}
	public int getQuCount(){
		return vQus.size();
	}
	
	public int getMultiAnswerCount(){
		return vAnswers.size();
	}
	public String getMultipleAnswers() {
		return multipleAnswers;
	}
	public void setMultipleAnswers(String multipleAnswers) {
		this.multipleAnswers = multipleAnswers;
	}
	
	public Vector<Vector> getAnswers(){
		return vAnswers;
	}
	/**
	 * The row Vector is added as given, so later changes to it show up in the page.
	 */
	public void addAnswer( Vector ans ){
		vAnswers.add(ans);
	}
	public void deleteAnswer( int posn ){
		vAnswers.remove(posn);
	}
	public void replaceAnswer( int posn, Vector ans ){
		vAnswers.setElementAt(ans, posn);
	}
	public void resetAnswers(){
		vAnswers.clear();
	}
	/**
	 * Builds one "1:" or "0:" token per question in order; for example visible, hidden, visible
	 * gives "1:0:1:", with a trailing colon.
	 */
	public String getVisibilityString(){
		FormPageQu qu;
		
		StringBuffer strBuff = new StringBuffer();
		
		for( int i = 0; i < vQus.size(); i++ ){
			qu = vQus.get(i);
			strBuff.append((qu.isVisible()?"1:":"0:"));
		}
		System.out.println("in Pg end:" + strBuff.toString());
		return strBuff.toString();
	}
	
	

	public String getCalculation() {
		return calculation;
	}
	public void setCalculation(String calculation) {
		this.calculation = calculation;
	}
	
	public String getCalcTotal() {
		return calcTotal;
	}
	public void setCalcTotal(String calcTotal) {
		this.calcTotal = calcTotal;
	}
	public String[] getMultiAnsOrder() {
		return multiAnsOrder;
	}

	public void setMultiAnsOrder(String multiAnsOrderStr) {
		// The empty check is needed because splitting "" yields one empty element rather than
		// none; "3,1,2" gives three entries.
		if( multiAnsOrderStr.equals("") )
			this.multiAnsOrder = new String[0];
		else
			this.multiAnsOrder = multiAnsOrderStr.split(",");
	}

	public int getPageViewedTimes() {
		return pageViewedTimes;
	}

	public void setPageViewedTimes(int pageViewedTimes) {
		this.pageViewedTimes = pageViewedTimes;
	}

	/**
	 * Writes a header line id$$*$$title$$*$$multipleAnswers and then a line with the question
	 * count. Next come either the answer-row count followed by every cell of every row, one per
	 * line, or one line per question holding its selected answer. Newlines inside answers become
	 * "<br />" so that each value stays on one line; FormPageQu.setSelectedAns turns them back.
	 * For example, id p1, title T, flag 0 and answers "a" and "b" plus newline plus "c" give the
	 * lines p1$$*$$T$$*$$0, 2, a and b<br />c.
	 */
	@Override
	public String toString(){
		FormPageQu qu;
		
		StringBuffer strBuff = new StringBuffer();
		
		//Build up header line
		strBuff.append(id);
		strBuff.append("$$*$$");
		strBuff.append(title);
		strBuff.append("$$*$$");
		strBuff.append(multipleAnswers);
		strBuff.append('\n');
		System.out.println("in Pg, hdr:" + strBuff.toString());
		
		strBuff.append(vQus.size());
		strBuff.append('\n');
		System.out.println("in Pg, qu size:" + strBuff.toString());
		
		if( multipleAnswers.equals("1")){
			//answer count, then every answer of every row
			strBuff.append(vAnswers.size());
			strBuff.append('\n');
			for( int i = 0; i < vAnswers.size(); i++ ){
				Vector ans = vAnswers.get(i);
				for( int j = 0; j < ans.size(); j++ ){
					// A cell that is null or not a String is logged and skipped, so that row
					// contributes one line fewer.
					try {
						String ansStr = (String)ans.get(j);
						strBuff.append( ansStr.replaceAll("\n", "<br />") );
						strBuff.append('\n');
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			//single answer: one line per question
			for( int i = 0; i < vQus.size(); i++ ){
				qu = vQus.get(i);
				String ansStr = qu.getSelectedAns();
				// A question with no answer yet writes an empty line, so the line count still
				// matches the question count.
				if( ansStr == null ) ansStr = "";
				strBuff.append( ansStr.replaceAll("\n", "<br />") );
				strBuff.append('\n');
			}
		}
		return strBuff.toString();
	}
	
	/**
	 * A signature becomes a Base64 PNG of its strokes at 200x150, and an image becomes a Base64
	 * PNG of the stored file. An empty answer or a file that cannot be decoded gives "", and other
	 * controls return the answer unchanged.
	 */
	private String _getFormattedAnswer( FormPageQu qu, String answer ){
		// The signature branch draws from the question's own selected answer, not from the answer
		// argument.
		if( qu.getControl().equals("sig")){
		//if it is a signature then we have to extract out the signature text
			String strCntTmp = qu.getSelectedAns();
			if( strCntTmp.equals("") == false ){
				Bitmap bmp = qu.getBitmap(200, 150);	//Signature Width is 200, Height is 150
				if( bmp != null ){
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.PNG, 100, bao);
					return Base64.encodeToString(bao.toByteArray(), android.util.Base64.DEFAULT);
				}
				return "";
			}
			return "";
		} else if( qu.getControl().equals("img")){
			// The selected answer is a row id; getImagePath turns it into the stored URI string,
			// or "" when nothing is found.
			String imgPathStoredInDb = qu.getImagePath().trim();
			if( imgPathStoredInDb.equals("") == false ){	        
		        // use the FileUtils to get the actual file by uri
		        String imgPath = FileUtils.getPath(MainActivity.context, Uri.parse(imgPathStoredInDb));	        
		        
			    File file = new File(imgPath);
			    BitmapFactory.Options options=new BitmapFactory.Options();
			    // The first decode only reads the image dimensions into options and builds no
			    // bitmap.
			    options.inJustDecodeBounds = true;
			    
			    BitmapFactory.decodeFile(file.getAbsolutePath(),options);
			    // Calculate inSampleSize
			    float scale = Math.min( ((float) options.outWidth / 320), ((float) options.outHeight / 240) );
			    int inSampleSize = 1;
			    while(inSampleSize < scale) {
			    	inSampleSize *= 2; 
			    }
			    options.inSampleSize = inSampleSize;
			    // Decode bitmap with inSampleSize set
			    options.inJustDecodeBounds = false;
			    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
			    if( bitmap == null ) return "";
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
			    byte[] byteArray = stream.toByteArray();
			    // The decoded bitmap is recycled once its bytes are copied out, since it is not
			    // returned.
			    bitmap.recycle();
				return Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
			}
			return "";
		}
		
		return answer;
	}
	
	/**
	 * Produces an object with id, multipleAnswers, title, questions and answers. Each question
	 * entry carries id, title, type and includeInPreview, and each answer entry carries id, raw
	 * and formatted. With includeImages false, img and sig questions are left out of both
	 * questions and answers. A JSONException stops the build and returns the object as filled so
	 * far.
	 */
	public JSONObject toJSON( boolean includeImages ){
		FormPageQu qu;
		Vector vAns;
		
		JSONObject json = new JSONObject();

		//Build up header line
		try {
			json.put("id", id);
			json.put("multipleAnswers", multipleAnswers);
			json.put("title", title);
			JSONArray jsQus = new JSONArray();
			for( int i = 0; i < vQus.size(); i++ ){
				qu = vQus.get(i);
				
				if( includeImages == false && qu.getControl().equals("img") ||
					includeImages == false && qu.getControl().equals("sig")) 
					continue;
				
				JSONObject objQu = new JSONObject();
				objQu.put("id", qu.getId() );
				objQu.put("title", qu.getTitle() );
				objQu.put("type", qu.getControl() );
				objQu.put("includeInPreview", qu.getIncludeInPreview() );
				jsQus.put(objQu);
			}
			json.put("questions", jsQus);
			if( multipleAnswers.equals("1")){
				//get all answer rows
				JSONArray jsTmp = null;
				JSONArray jsAnswers = new JSONArray();
				// In multi-answer mode, answers is an array of rows. Cell j is matched to question
				// j by its position in the full question list, so skipped columns leave no gap in
				// the JSON row and the ids still line up.
				for( int i = 0; i < vAnswers.size(); i++ ){
					vAns = vAnswers.get(i);
					jsTmp = new JSONArray();
					for( int j = 0; j < vAns.size(); j++ ){
						try {
							qu = vQus.get(j);
							if( includeImages == false && qu.getControl().equals("img") ||
								includeImages == false && qu.getControl().equals("sig")) 
								continue;
							
							JSONObject objAns = new JSONObject();
							objAns.put("id", qu.getId() );
							objAns.put("raw", (String)vAns.get(j) );
							// the signature/image is drawn from this row's cell, so it becomes the
							// question's answer while the cell is formatted
							String currentAns = qu.getSelectedAns();
							qu.setSelectedAns((String)vAns.get(j));
							
							if( qu.getControl().equals("img"))
								if( includeImages == true )
									objAns.put("formatted", _getFormattedAnswer(qu, (String)vAns.get(j)));
								else 	objAns.put("formatted", "");
							else	
								objAns.put("formatted", _getFormattedAnswer(qu, (String)vAns.get(j)));
							// Restoring leaves the question's own answer as it was before this row
							// was formatted.
							qu.setSelectedAns(currentAns);

							jsTmp.put(objAns);
						} catch (Exception e) {
							jsTmp.put("");	
							e.printStackTrace();
						}
					}
					jsAnswers.put(jsTmp);
				}				
				json.put("answers", jsAnswers);
			} else {	// No multi answers, single answer here
				// Single-answer mode yields one flat array with one entry per included question,
				// formatted from its selected answer.
				JSONArray jsAnswers = new JSONArray();
				JSONObject objAns;
				for( int i = 0; i < vQus.size(); i++ ){
					qu = vQus.get(i);
					if( includeImages == false && qu.getControl().equals("img") ||
							includeImages == false && qu.getControl().equals("sig"))
						continue;
					
					objAns = new JSONObject();
					objAns.put("id", qu.getId() );
					objAns.put("raw", qu.getSelectedAns() );
					objAns.put("formatted", _getFormattedAnswer(qu, qu.getSelectedAns()));
					jsAnswers.put(objAns);
				}
				json.put("answers", jsAnswers);
			}
			} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
