// Stand-in for cardslib's CardRecyclerView (it.gmariotti.cardslib): the RecyclerView that
// shows a CardArrayRecyclerViewAdapter.
package it.gmariotti.cardslib.library.recyclerview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CardRecyclerView extends RecyclerView {

    public CardRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
