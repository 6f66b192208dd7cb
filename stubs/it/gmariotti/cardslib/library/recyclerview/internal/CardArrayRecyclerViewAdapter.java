// Stand-in for cardslib's CardArrayRecyclerViewAdapter (it.gmariotti.cardslib): a
// RecyclerView adapter that shows each Card in a CardView (no swipe handling: nothing swipes
// cards shown this way).
package it.gmariotti.cardslib.library.recyclerview.internal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.List;

public class CardArrayRecyclerViewAdapter extends RecyclerView.Adapter<CardArrayRecyclerViewAdapter.CardViewHolder> {
    protected Context mContext;
    protected List<Card> mCards;

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public CardViewHolder(CardView view) {
            super(view);
        }
    }

    public CardArrayRecyclerViewAdapter(Context context, List<Card> cards) {
        mContext = context;
        mCards = cards;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is built in code and viewType is ignored, whereas cardslib's adapter inflates a
        // row layout chosen by the card's type.
        CardView view = new CardView(mContext);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        ((CardView) holder.itemView).setCard(mCards.get(position), null);
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }
}
