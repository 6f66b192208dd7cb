// Stand-in for cardslib's Card (it.gmariotti.cardslib): a list card with an inner layout,
// an optional header and thumbnail, a click listener and swipe-to-remove.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class Card extends BaseCard {
    protected int mInnerLayout;
    protected CardHeader mCardHeader;
    protected CardThumbnail mCardThumbnail;
    protected OnCardClickListener mOnClickListener;
    protected OnSwipeListener mOnSwipeListener;
    protected boolean mIsSwipeable;

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnSwipeListener {
        void onSwipe(Card card);
    }

    /** innerLayout is the layout the adapters inflate into the card's body. */
    public Card(Context context, int innerLayout) {
        super(context);
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Called on each bind with the body container (parent) and the inflated inner layout (view). */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public int getType() {
        return 0;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardThumbnail(CardThumbnail thumbnail) {
        mCardThumbnail = thumbnail;
    }

    public CardThumbnail getCardThumbnail() {
        return mCardThumbnail;
    }

    public void setOnClickListener(OnCardClickListener listener) {
        mOnClickListener = listener;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setSwipeable(boolean swipeable) {
        mIsSwipeable = swipeable;
    }

    public boolean isSwipeable() {
        return mIsSwipeable;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    /** Tells the swipe listener that this card was swiped away. */
    public void onSwipeCard() {
        if (mOnSwipeListener != null) mOnSwipeListener.onSwipe(this);
    }
}
