/*
 * A cardslib card that shows one form in a list. It inflates the formlist_card_item layout and,
 * when the library binds the card, writes the form title into the inner title view. The project ID
 * and title are plain holders that the caller sets before binding.
 */
package com.altarix.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class FormListCard extends Card{
	private Context context;
	private String projectID;
	private String sTitle;

	public FormListCard(Context context){
		super(context, R.layout.formlist_card_item);
		this.context = context;
	}
	
	public String getProjectID(){
		return projectID;
	}
	
	public void setProjectID( String pID ){
		projectID = pID;
	}
	
	public String getFormTitle(){
		return sTitle;
	}
	
	public void setFormTitle( String st ){
		sTitle = st;
	}
	
	@Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
		//Retrieve TextView elements
        TextView mTitleTextView = view.findViewById(R.id.card_main_inner_simple_title);
        //header Title
        String sT = getFormTitle();
        // An empty title is shown as "No Title", so the card still shows text.
        if( sT.equals("") ) sT = "No Title";
        mTitleTextView.setText(sT);
	}
		
	/**
	 * Every card of this class reports the same fixed type value.
	 */
	@Override
	public int getType(){
		return 1;
	}
}
