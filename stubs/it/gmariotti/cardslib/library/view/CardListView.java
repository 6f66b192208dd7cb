// Stand-in for cardslib's CardListView (it.gmariotti.cardslib): a ListView of cards, fed
// either a CardArrayAdapter (setAdapter) or an adapter wrapping one (setExternalAdapter).
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

public class CardListView extends ListView {

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows adapter, which wraps cardArrayAdapter (e.g. a SectionedCardAdapter). */
    public void setExternalAdapter(ListAdapter adapter, CardArrayAdapter cardArrayAdapter) {
        setAdapter(adapter);
    }
}
