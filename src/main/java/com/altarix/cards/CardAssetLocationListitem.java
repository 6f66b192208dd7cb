/*
 * Shows an AssetLocation as a card with up to three lines: barcode, customer name and site name.
 * setAssetLocation must be called before the card library invokes setupInnerViewElements. Binding
 * hides each line whose value is missing and makes it visible otherwise.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.Assets.AssetLocation;
import com.altarix.Customers.Customer;
import com.altarix.Customers.Site;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class CardAssetLocationListitem extends Card {
    protected TextView mBarcode;
    protected TextView mCustomer;
    protected TextView mSite;
    
    private AssetLocation assetLocation;
	public AssetLocation getAssetLocation() {
		return assetLocation;
	}

	public void setAssetLocation(AssetLocation assetLocation) {
		this.assetLocation = assetLocation;
	}


	Context context;

	public CardAssetLocationListitem(Context context) {
		this(context, R.layout.card_assetlocation_list_item);
		this.context = context;
	}

	public CardAssetLocationListitem(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
		
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		mBarcode = parent.findViewById(R.id.card_barcode);
		mCustomer = parent.findViewById(R.id.card_customer);
		mSite = parent.findViewById(R.id.card_site);
		
		// An empty barcode hides the row. The barcode must not be null, since equals is called on
		// it.
		if (assetLocation.getBarcode().equals(""))
		{
			mBarcode.setVisibility(View.GONE);
		}
		else
		{
			// Visibility is set in both branches, so a line hidden on an earlier bind is shown
			// again once it has a value.
			mBarcode.setVisibility(View.VISIBLE);
			mBarcode.setText(assetLocation.getBarcode());
		}
		
		// The customer and site are tested for null rather than for empty text, and only their
		// names are displayed.
		if (assetLocation.getCustomer()== null)
		{
			mCustomer.setVisibility(View.GONE);
		}
		else
		{
			mCustomer.setVisibility(View.VISIBLE);
			Customer c = assetLocation.getCustomer();
			mCustomer.setText(c.getName());
		}

		if (assetLocation.getSite()== null)
		{
			mSite.setVisibility(View.GONE);
		}
		else
		{
			mSite.setVisibility(View.VISIBLE);
			Site s = assetLocation.getSite();
			mSite.setText(s.getName());
		}
	}


}
