// Stand-in for cardslib's SectionedCardAdapter (it.gmariotti.cardslib): wraps a
// CardArrayAdapter and puts a section row (inflated from sectionLayout) before the first card
// of each CardSection. Later changes to the wrapped adapter are not followed.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

public class SectionedCardAdapter extends BaseAdapter {
    protected Context mContext;
    protected int mSectionLayout;
    protected CardArrayAdapter mCardArrayAdapter;
    /** Sections keyed by their row in this adapter. */
    private SparseArray<CardSection> mCardSections = new SparseArray<CardSection>();

    public SectionedCardAdapter(Context context, int sectionLayout, CardArrayAdapter cardArrayAdapter) {
        mContext = context;
        mSectionLayout = sectionLayout;
        mCardArrayAdapter = cardArrayAdapter;
    }

    /** sections must come in increasing order of firstPosition. */
    public void setCardSections(CardSection[] sections) {
        mCardSections.clear();
        for (int i = 0; i < sections.length; i++) {
            mCardSections.append(sections[i].firstPosition + i, sections[i]);
        }
        notifyDataSetChanged();
    }

    /** The sections, keyed by the list position of their row. */
    public SparseArray<CardSection> getCardSections() {
        return mCardSections;
    }

    /** Fills the inflated section row at sectionPosition; by default it is left as inflated. */
    protected View getSectionView(int sectionPosition, View viewToUse, ViewGroup parent) {
        return viewToUse;
    }

    private boolean isSection(int position) {
        return mCardSections.get(position) != null;
    }

    private int cardPosition(int position) {
        int sectionsBefore = 0;
        for (int i = 0; i < mCardSections.size() && mCardSections.keyAt(i) < position; i++) {
            sectionsBefore++;
        }
        return position - sectionsBefore;
    }

    @Override
    public int getCount() {
        return mCardArrayAdapter.getCount() + mCardSections.size();
    }

    @Override
    public Object getItem(int position) {
        return isSection(position) ? mCardSections.get(position) : mCardArrayAdapter.getItem(cardPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mCardArrayAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? mCardArrayAdapter.getViewTypeCount()
                : mCardArrayAdapter.getItemViewType(cardPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(mSectionLayout, parent, false);
            return getSectionView(position, view, parent);
        }
        return mCardArrayAdapter.getView(cardPosition(position), convertView, parent);
    }
}
