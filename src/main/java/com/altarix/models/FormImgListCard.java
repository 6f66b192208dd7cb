package com.altarix.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * A card in FormImages showing the caption of one image; the card id is the image's rowid.
 */
public class FormImgListCard extends Card {
	private String caption;

	public FormImgListCard(Context context) {
		super(context, R.layout.formlist_card_item);
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		TextView mTitleTextView = view.findViewById(R.id.card_main_inner_simple_title);
		// An image saved without a caption is shown as "No Caption", as in FormImageAdapter.
		String text = caption;
		if (text == null || text.equals("")) text = "No Caption";
		mTitleTextView.setText(text);
	}
}
