/*
 * Card for one job document in a form list, titled with the text given to setFormTitle. The
 * JobDocument is stored and returned by its getter but is not read when the views are bound.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.JobDocument;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class JobDocCard extends Card {

	private Context context;
 private String sTitle;
	
	private JobDocument jobDocument;
	public JobDocument getJobDocument() {
		return jobDocument;
	}
	public void setJobDocument(JobDocument jobDocument) {
		this.jobDocument = jobDocument;
	}

	public String getFormTitle() {
		return sTitle;
	}

	public void setFormTitle(String sTitle) {
		this.sTitle = sTitle;
	}

	public JobDocCard(Context context) {
		super(context, R.layout.formlist_card_item);
		this.context = context;
	}

	/**
	 * Unlike the other cards, this one looks up its title view in view rather than parent.
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		//Retrieve TextView elements
        TextView	tvSimpleTitle= view.findViewById(R.id.card_main_inner_simple_title);
      
        //Populate Text
        String title = getFormTitle();
        // The title must be set and not null; an empty title is shown as "No Title".
        if(title.equals("")){
        	title = "No Title";
        }
        tvSimpleTitle.setText(title);
	}
	
	@Override
	public int getType() {
	    // Reports the same card type, 1, for every instance.
	    return 1;
	}
}
