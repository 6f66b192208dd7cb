/*
 * Placeholder card shown when there are no chat users, with a button that asks the hosting
 * activity to fetch users through getUsers. The context passed in must be a ChatUserListActivity,
 * since the click handler casts it to that type.
 */
package com.altarix.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altarix.ChatUserListActivity;
import com.melretix.R;

import it.gmariotti.cardslib.library.internal.Card;

public class CardChatNoUsers extends Card {

    protected TextView mTitle;
    protected TextView mSecondaryTitle;
    protected RatingBar mRatingBar;

    protected Context context;
	
    public CardChatNoUsers(Context context) {
		this(context, R.layout.card_chat_nousers);
		this.context = context;
	}
	
	public CardChatNoUsers(Context context, int innerLayout) {
		super(context, innerLayout);
		this.context = context;

		init();
	}

	private void init() {
		
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		Button 	bt = parent.findViewById(R.id.butSync);
		
		// The listener is set on every bind and replaces any earlier one on the same button.
		bt.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				((ChatUserListActivity) context).getUsers();
			}
		});
	}
}
