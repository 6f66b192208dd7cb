/*
 * Lists cardslib Card views and declares three view types, so the list keeps a recycled-view pool
 * per type.
 */
package com.altarix.adapters;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.util.List;

public class SendLogDetailAdaptor extends CardArrayAdapter {
    public SendLogDetailAdaptor(Context context, List<Card> cards) {
        super(context, cards);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }
}
