/*
 * Shows one chat user, held as a JSONObject, as a card whose title is the user's "name" field.
 * setUser must be called before the card library binds the views.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.models.Assets.AssetStatus;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

import org.json.JSONException;
import org.json.JSONObject;

public class CardChatUser extends Card {
    protected TextView mTitle;
    
    private JSONObject user;
    public JSONObject getUser() {
		return user;
	}

	public void setUser(JSONObject user) {
		this.user = user;
	}


    private String sName;
    private String sSerial;
    private String sLocation;
    private AssetStatus assetStatus;

	protected Context context;

	public CardChatUser(Context context) {
		this(context, R.layout.card_chat_user_list_item);
		this.context = context;
	}

	public CardChatUser(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view)
	{
        //Title

        mTitle = parent.findViewById(R.id.card_main_inner_simple_title);

        // The title view may be absent from the layout, in which case nothing is set. If the user
        // object has no "name" key, getString throws JSONException. The exception is printed and
        // the title is left unchanged.
        if (mTitle != null)
        	try {
				mTitle.setText(this.user.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    }
}
