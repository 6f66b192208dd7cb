// Stand-in for cardslib's CardArrayAdapter (it.gmariotti.cardslib): a ListView adapter that
// shows each Card in a CardView; a swiped card is removed and its swipe listener told.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Card card = getItem(position);
        CardView view = convertView instanceof CardView ? (CardView) convertView : new CardView(getContext());
        view.setCard(card, new Runnable() {
            // Removes the swiped card from the list and calls its OnSwipeListener.
            @Override
            public void run() {
                remove(card);
                card.onSwipeCard();
            }
        });
        return view;
    }
}
