/*
 * Holds one question of a form page: its settings as strings, its list of selectable options, the
 * current answer and a visibility flag. The answer in selectedAns is read in several forms: as
 * text, as signature strokes drawn into a bitmap by getBitmap, or as a row id in the formImgs
 * table. getImagePath and getImage use that row id to find a stored image URI and load the file.
 * FormPage reads these questions to write text records, JSON and visibility strings, and it swaps
 * selectedAns for a while when formatting answer rows.
 */
package com.altarix.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;

import com.altarix.AltaRix;
import com.altarix.FileUtils;
import com.altarix.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class FormPageQu implements Serializable{
	/**
	 * Raw image bytes stored through setImage; hasImage reports whether any are present.
	 */
	byte[]			imgData = null;		// used to keep the image
	
	String id;
	String title;
	String control;
	String required;
	String defaultAns;
	/**
	 * Stays null until setDefaultAns or setSelectedAns runs; the constructor does not set it.
	 */
	String selectedAns = null;		// stores the current answer 
	String validationType;
	String validation;
	String minValue;
	String maxValue;
	String lookupID;
	String lookupResultID;
	String lookupColumnIdx;
	String lookupVisCols;
	String readonly = "0";	// stores whether this question should be displayed as read only
	String passwordEnable;
	String lookupData;
	String visibilityDependency;
	String calculation;
	String autoTag;
	String includeInPreview;
	String tagName;
	
	
	//we use the following instance variables to control the display of the question
	// it is a true indication to display the question. 
	// upon the condition has not been met, this should be false. we do not touch the UI objects here;
	// we just set the following variable and the question cycler calls the corresponding UI components
	// to finish the job.
	boolean isVisible = true;
	
	LinearLayout	quLL;
	
	
	public String getIncludeInPreview() {
		return includeInPreview;
	}
	public void setIncludeInPreview(String includeInPreview) {
		this.includeInPreview = includeInPreview;
	}

	public String getAutoTag() {
		return autoTag;
	}
	public void setAutoTag(String autoTag) {
		this.autoTag = autoTag;
	}
	
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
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
	public String getControl() {
		return control;
	}
	public void setControl(String control) {
		this.control = control;
	}
	
	/**
	 * Only id, title, control, required and defaultAns start as empty strings, and most other
	 * settings stay null. selectedAns also stays null, because defaultAns is assigned directly
	 * here rather than through setDefaultAns.
	 */
	public FormPageQu(){
		id = "";
		title = "";
		control = "";
		required = "";
		defaultAns = "";
	}

	//Getter and setter methods
	public String getRequired() {
		return required;
	}
	public void setRequired(String required) {
		this.required = required;
	}
	public String getDefaultAns() {
		return defaultAns;
	}
	/**
	 * Besides storing the default, seeds the answer with it only while no answer is set, so a
	 * later call leaves an existing answer alone.
	 */
	public void setDefaultAns(String defaultAns) {
		this.defaultAns = defaultAns;
		
		if( selectedAns == null ) selectedAns = defaultAns;
	}
	
	/**
	 * Selectable options in the order addAnswer added them.
	 */
	private Vector vAns = new Vector();
		
	public FormPageQuAns addAnswer(String a, String defaultAns, int skipLogic, String hiddenVal, int id ){
		FormPageQuAns ansObj = new FormPageQuAns(a, defaultAns, skipLogic, hiddenVal, id);
		vAns.add(ansObj);
		return ansObj;
	}
	
	public Vector getAnswers(){
		return vAns;
	}
	
	
	public String getSelectedAns() {
		return selectedAns;
	}

	/**
	 * Turns each "<br />" back into a newline, undoing the encoding that FormPage.toString
	 * applies; null is stored as is.
	 */
	public void setSelectedAns(String selectedAns) {
		System.out.println( "Setting selected answer(" + this.title + "):-" + selectedAns );
		this.selectedAns = selectedAns!=null?selectedAns.replaceAll("<br />", "\n"):selectedAns;
	}
	
	public String getValidationType() {
		return validationType;
	}
	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}
	public String getValidation() {
		return validation;
	}
	public void setValidation(String validation) {
		this.validation = validation;
	}
	public String getMinValue() {
		return minValue;
	}
	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}
	public String getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}
	public String getLookupID() {
		return lookupID;
	}
	public void setLookupID(String lookupID) {
		this.lookupID = lookupID;
	}
	public String getLookupResultID() {
		return lookupResultID;
	}
	public void setLookupResultID(String lookupResultID) {
		this.lookupResultID = lookupResultID;
	}
	
	public String getLookupColumnIdx() {
		return lookupColumnIdx;
	}
	public void setLookupColumnIdx(String lookupColumnIdx) {
		this.lookupColumnIdx = lookupColumnIdx;
	}

	public String getReadonly() {
		return readonly;
	}
	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getPasswordEnable() {
		return passwordEnable;
	}

	public void setPasswordEnable(String passwordEnable) {
		this.passwordEnable = passwordEnable;
	}
	public String getLookupData() {
		return lookupData;
	}
	public void setLookupData(String lookupData) {
		this.lookupData = lookupData;
	}
	
	public String getLookupVisCols() {
		return lookupVisCols;
	}
	public void setLookupVisCols(String lookupVisCols) {
		this.lookupVisCols = lookupVisCols;
	}
	
	//Function for signature drawing
	public Bitmap getBitmap( int rqWidth, int rqHeight ){
		Paint paint = new Paint();
		Paint mPaint = new Paint();
		Canvas mCanvas = new Canvas();
		Path mPath = new Path();
		Bitmap mBitmap = null;
		try {
			// largest coordinates found in the stored strokes; 0 means none
			int wd = 0, ht = 0;
			//Fill path with points
			if( getSelectedAns() != null && getSelectedAns().equals("") == false ){
				System.out.println( "getBitmap (" + getSelectedAns() + ")");
				String[] lines = getSelectedAns().split("#");
				System.out.println( "num lines (" + lines.length + ")");
				for( int i = 0; i < lines.length; i++ ){
					String[] pts = lines[i].split(";");
					System.out.println("lines[" + i + "]  pts length (" + pts.length + ")");
					for( int j = 0; j < pts.length; j++ ){
						int[] pt = new int[2];
						String[] coord = pts[j].split(":");
						if( coord.length < 2 ) continue;	//we require at least 2 coordinates
						// A non-numeric coordinate makes parseInt throw NumberFormatException,
						// which is not caught here.
						pt[0] = Integer.parseInt(coord[0]);
						pt[1] = Integer.parseInt(coord[1]);
						if( j == 0 )	mPath.moveTo(pt[0], pt[1]);
						else	mPath.lineTo(pt[0], pt[1]);
						if( pt[0] > wd ){
							wd = pt[0];
						}
						if( pt[1] > ht ) {
							ht = pt[1];
						}
					}
				}
			}
			
	        // Configures the feature of signature bitmap
	        mPaint.setAntiAlias(true);
	        mPaint.setColor(Color.BLACK);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeJoin(Paint.Join.ROUND);
	        // Strokes are black and 5 pixels wide, with round joins.
	        mPaint.setStrokeWidth(5);
	        
	        paint.setColor(Color.WHITE);	
			paint.setStyle(Paint.Style.FILL);
	        
			// The canvas reaches one past the furthest point, so every point lies within it; with
			// no points it uses the requested size. A furthest point of 399x299 gives 400x300, then
			// scaled down to 200x150.
			mBitmap = Bitmap.createBitmap(wd==0?rqWidth:wd+1, ht==0?rqHeight:ht+1, Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mBitmap);
			if( mBitmap != null ){
				try {
					mCanvas.drawBitmap(mBitmap, 0, 0, null);
				} catch (OutOfMemoryError e) {
					return null;
				}
				mCanvas.drawPaint(paint);
				mCanvas.drawPath(mPath, mPaint);
			}
			
			// Scaling ignores the aspect ratio, so the drawing is stretched to the requested size.
			// createScaledBitmap can return the source itself when the sizes already match, hence
			// the identity check before recycling.
			Bitmap mBmp = Bitmap.createScaledBitmap(mBitmap, rqWidth, rqHeight, false);
			//Recycle bitmap only if it is not the same as returned value and also it has not been recycled.
			if( mBmp != mBitmap && mBitmap.isRecycled() == false )  mBitmap.recycle();
	        return mBmp;
		} catch (OutOfMemoryError e) {
			return null;
		}
		
	}
	
	public boolean hasImage(){
		return ( imgData != null );
	}
	public void setImage( byte[] data ){
		imgData = data;
	}
	
	public byte[] getRawImgData(){
		return imgData;
	}
	
	/**
	 * Treats the selected answer as a rowid in formImgs and returns the stored imgData bytes as a
	 * string, which FormPage uses as a URI. An empty answer, no matching row or any exception,
	 * including one from a null answer, gives "".
	 */
	public String getImagePath(){
		Cursor cursor = null;
		String imgPath = "";
		byte[] blob = null;
		try {
			String ansTmp = getSelectedAns();
			if( ansTmp.equals("") ) return (imgPath);
			
			SQLiteDatabase sqlDb = AltaRix.sql.getDB();
			// This concatenated string is only printed; the query itself binds the answer as a
			// parameter.
			String selectQuery = "select imgData from formImgs where rowid=" + getSelectedAns(); 
			System.out.println(selectQuery);
			cursor = sqlDb.rawQuery("select imgData from formImgs where rowid=?", new String[]{ ansTmp });
    		Log.v("ImgEdit", "cursor count: " + cursor.getCount());
    		if( cursor.getCount() > 0 ){
    			cursor.moveToPosition(0);
    			// Only the first row is read, and its bytes are decoded with the platform default
    			// charset.
    			blob = cursor.getBlob(0);
    			imgPath = new String(blob);
    		} else {
    			imgPath = "";
    		}

		} catch (Exception e) {
			// an unreadable answer yields an empty path
		} finally {
			// Closing the cursor in finally releases it on every path, including the early return.
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
		return imgPath;
		}
	
	//Image
	public Bitmap getImage( int rqWidth, int rqHeight ){
		Paint paint = new Paint();
		Paint mPaint = new Paint();
		Canvas mCanvas = new Canvas();
		Bitmap mBitmap = null;
		byte[] blob = null;
		Cursor cursor = null;
    	try {
			String ansTmp = getSelectedAns();
			if( ansTmp.equals("")){
				// answer is empty
				return null;
			}
			
			SQLiteDatabase sqlDb = AltaRix.sql.getDB();
			String selectQuery = "select imgData from formImgs where rowid=" + getSelectedAns(); 
			System.out.println(selectQuery);
			cursor = sqlDb.rawQuery("select imgData from formImgs where rowid=?", new String[]{ ansTmp });
    		Log.v("ImgEdit", "cursor count: " + cursor.getCount());
    		if( cursor.getCount() > 0 ){
    			cursor.moveToPosition(0);
    			blob = cursor.getBlob(0);
    		}

		} catch (Exception e) {
			// fall back to a blank image below
		} finally {
			if (cursor != null && !cursor.isClosed()) {
	            cursor.close();
	        }
		}
    	
    	if( blob != null ){
    		Log.v("PREVIEW", "image path="+new String(blob).trim());
            // The blob holds the URI text, trimmed before FileUtils resolves it to a path.
            File file = new File( FileUtils.getPath(MainActivity.context, Uri.parse(new String(blob).trim())) );
            
            try {
				FileInputStream in = new FileInputStream(file);
				// decodeStream returns null for data it cannot decode, and the check below
				// replaces that with a blank image.
				mBitmap = BitmapFactory.decodeStream(in);
				in.close();
				if( mBitmap == null ){
		        	paint.setColor(Color.WHITE);	
					paint.setStyle(Paint.Style.FILL);			
					mBitmap = Bitmap.createBitmap(rqWidth, rqHeight, Bitmap.Config.ARGB_8888);
					mCanvas.setBitmap(mBitmap);
					if( mBitmap != null ){
						mCanvas.drawBitmap(mBitmap, 0, 0, null);
						mCanvas.drawPaint(paint);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else{
			paint.setColor(Color.WHITE);	
			paint.setStyle(Paint.Style.FILL);			
			mBitmap = Bitmap.createBitmap(rqWidth, rqHeight, Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(mBitmap);
			if( mBitmap != null ){
				mCanvas.drawBitmap(mBitmap, 0, 0, null);
				mCanvas.drawPaint(paint);
			}
    	}
		
		if( mBitmap != null ){
			// The loaded image of any size is stretched to exactly the requested dimensions.
			Bitmap mBmp = Bitmap.createScaledBitmap(mBitmap, rqWidth, rqHeight, false);
			//Recycle bitmap only if it is not the same as returned value and also it has not been recycled.
			if( mBmp != mBitmap && mBitmap.isRecycled() == false )  mBitmap.recycle();
			return mBmp;
		} else {
			return null;
		}
	}
	
	public String getVisibilityDependency() {
		return visibilityDependency;
	}
	public void setVisibilityDependency(String vd) {
		visibilityDependency = vd;
		System.out.println("Setting dependency:" + visibilityDependency);
	}
	
	public LinearLayout getQuLL() {
		return quLL;
	}
	public void setQuLL( LinearLayout quLl) {
		quLL = quLl;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	/**
	 * Only sets the flag; FormPage.getVisibilityString reads it when building the visibility
	 * string.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	public String getCalculation() {
		return calculation;
	}
	public void setCalculation(String calc) {
		System.out.println( "Calculation: " + calc );
		this.calculation = calc;
	}

	@Override
	public String toString() {
		return "FormPageQu{" +
				"id='" + id + '\'' +
				", title='" + title + '\'' +
				", control='" + control + '\'' +
				", required='" + required + '\'' +
				", defaultAns='" + defaultAns + '\'' +
				", selectedAns='" + selectedAns + '\'' +
				", validationType='" + validationType + '\'' +
				", validation='" + validation + '\'' +
				", minValue='" + minValue + '\'' +
				", maxValue='" + maxValue + '\'' +
				", lookupID='" + lookupID + '\'' +
				", lookupResultID='" + lookupResultID + '\'' +
				", lookupColumnIdx='" + lookupColumnIdx + '\'' +
				", lookupVisCols='" + lookupVisCols + '\'' +
				", readonly='" + readonly + '\'' +
				", passwordEnable='" + passwordEnable + '\'' +
				", lookupData='" + lookupData + '\'' +
				", visibilityDependency='" + visibilityDependency + '\'' +
				", calculation='" + calculation + '\'' +
				", autoTag='" + autoTag + '\'' +
				", isVisible=" + isVisible +
				", vAns=" + vAns +
				'}';
	}
}
