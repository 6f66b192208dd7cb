/*
 * A cardslib card that inflates a fixed list-item layout and, when the library fills its inner
 * views, writes a title stored beforehand into the single title view.
 */
package com.altarix.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * A card in JobNotes showing one office note of the task.
 */
public class JobNotesCard extends Card {
	/**
	 * Stays null until setFormTitle runs.
	 */
	private String sTitle;

	public JobNotesCard(Context context) {
		super(context, R.layout.formlist_card_item);
	}

	public void setFormTitle(String st) {
		sTitle = st;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		// setFormTitle must run before this is called, or the view shows whatever sTitle holds at
		// that moment.
		TextView mTitleTextView = view.findViewById(R.id.card_main_inner_simple_title);
		mTitleTextView.setText(sTitle);
	}
}
