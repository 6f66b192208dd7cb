/*
 * Shows one Form's name on a list card. The form must be set with setForm before the card library
 * calls setupInnerViewElements, because binding reads the form's name straight into the
 * card_formname view.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.Assets.Form;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class CardAssetFormListitem extends Card {
    protected TextView mFormName;
    protected TextView mCustomer;
    protected TextView mSite;

	Context context;
	
	Form form;
	public Form getForm() {
		return form;
	}
	public void setForm(Form form) {
		this.form = form;
	}

	/**
	 * The one-argument constructor falls back to the card_assetform_list_item layout and passes
	 * through the two-argument constructor.
	 */
	public CardAssetFormListitem(Context context) {
		this(context, R.layout.card_assetform_list_item);
		this.context = context;
	}

	public CardAssetFormListitem(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
		
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		mFormName = parent.findViewById(R.id.card_formname);
		mFormName.setText(form.getName());
	}


}
