/*
 * Binds one Asset to a list card. The caller sets the asset plus separate serial, location and
 * status values before the card library calls setupInnerViewElements. Binding colours a side bar
 * and the status text from the status, then builds an "asset code / serial" line and shows the
 * location or a fallback. It also adds a checked-out notice and any comma-separated tags. The
 * serial and location shown come from the setters, not from the asset object, so the caller must
 * keep them in step with the asset.
 */
package com.altarix.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarix.models.Assets.Asset;
import com.altarix.models.Assets.AssetStatus;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

import me.gujun.android.taggroup.TagGroup;

public class CardAssetListitem extends Card {
    protected TextView mTitle;
    protected TextView mSerialNo;
    protected TextView mLocation;
    protected TextView mStatus;
    protected TextView mCheckedOut;
    
    private Asset asset;
    public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}


    private String sName;
    private String sSerial;
    private String sLocation;
    private AssetStatus assetStatus;
    
    public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getSerial() {
		return sSerial;
	}

	public void setSerial(String sSerial) {
		this.sSerial = sSerial;
	}

	public String getLocation() {
		return sLocation;
	}

	public void setLocation(String sLocation) {
		this.sLocation = sLocation;
	}

	public AssetStatus getAssetStatus() {
		return assetStatus;
	}

	public void setAssetStatus(AssetStatus assetStatus) {
		this.assetStatus = assetStatus;
	}

	protected Context context;

	public CardAssetListitem(Context context) {
		this(context, R.layout.card_asset_list_item);
		this.context = context;
	}

	public CardAssetListitem(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view)
	{
        LinearLayout	llColour = parent.findViewById(R.id.colourBar);
        AssetStatus 	status = getAssetStatus();
        // The status must be set. Its colour is a string Color.parseColor accepts, such as
        // "#FF0000"; a status without one (no status) is shown grey.
        int				iColour = status.getColour() == null ? Color.GRAY : Color.parseColor(status.getColour());
        // The same colour is applied to the status text further down, so the bar and the label
        // always match.
        llColour.setBackgroundColor(iColour);

        //Title
        mTitle = parent.findViewById(R.id.card_main_inner_simple_title);
        
        //Serial
        mSerialNo = parent.findViewById(R.id.card_main_inner_serialNo);

        //Location
        mLocation = parent.findViewById(R.id.card_main_inner_location);
      
        //Status
        mStatus = parent.findViewById(R.id.card_main_inner_status);
        
        //Checked out
        mCheckedOut = parent.findViewById(R.id.card_main_inner_checkedout);
       
        //Status
        mStatus.setText(status.getName());
        mStatus.setTextColor(iColour);
        
        // The title view is hidden; the asset's identity appears in the serial line instead.
        if (mTitle != null)
        	mTitle.setVisibility(View.GONE);

        //Serial (and Asset ID)
        if (mSerialNo != null)
        {
        	String	sTitle;
        	
        	// For asset code A12 and serial 998 the line reads "A12 / 998"; with a missing serial
        	// it reads "A12 / No Serial Number".
        	sTitle = asset.getAssetCode() + " / ";
        	
	        // A null serial, the literal text "null" and an empty string all count as missing.
	        if (!String.valueOf(getSerial()).equals("null") && !getSerial().equals("") )
	        {
	        	sTitle += getSerial();
	        }
	        else
	        {	 
            	sTitle += "No Serial Number";
            }		

	        mSerialNo.setText(sTitle);
        }

        //Location text
        if (mLocation != null)
        {
	        // This is the same missing-value test as for the serial. String.valueOf turns null
	        // into "null", so getLocation().equals is only reached for a non-null value and cannot
	        // throw.
	        if (!String.valueOf(getLocation()).equals("null") && !getLocation().equals("") )
	        {
	            mLocation.setText(getLocation());
	        }
	        else
	        {
	            mLocation.setText("No Location");
	        }
        }
        
        // The checked-out flag is held as a string. Only "0" counts as not checked out, and any
        // other value shows the due date. The "0" branch writes an empty string, so any earlier
        // notice in the view is cleared.
        if (asset.getIsCheckedOut().equals("0"))
        {
        	mCheckedOut.setText("");
        }
        else
        {
        	mCheckedOut.setText("Currently checked out. Due back " + asset.getDueDate());
        }

        //---------Tags--------//
        
        // Assets added on the device have no tags (null).
        if (asset.getTags() != null && !asset.getTags().equals("") )
        {
           String[]     saTags;
           TagGroup		tg;
           
          	// The tags are one comma-separated string, so "red,blue" becomes two tags; spaces
          	// around the commas stay part of each tag.
          	saTags = asset.getTags().split(",");

           tg = parent.findViewById(R.id.tag_group);
            tg.setTags(saTags);
        }
        
    }
}
