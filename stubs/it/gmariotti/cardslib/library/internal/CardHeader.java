// Stand-in for cardslib's CardHeader (it.gmariotti.cardslib): a card's title row with an
// optional overflow popup menu (built from a menu resource, then prepared by a listener).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardHeader {
    protected String mTitle;
    protected int mPopupMenu;
    protected OnClickCardHeaderPopupMenuListener mPopupMenuListener;
    protected OnPrepareCardHeaderPopupMenuListener mPopupMenuPrepareListener;

    public interface OnClickCardHeaderPopupMenuListener {
        void onMenuItemClick(BaseCard card, MenuItem item);
    }

    public interface OnPrepareCardHeaderPopupMenuListener {
        /** Returns false to keep the menu from showing. */
        boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu);
    }

    /** context is not needed by this stand-in. */
    public CardHeader(Context context) {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
        mPopupMenu = menuRes;
        mPopupMenuListener = listener;
    }

    public int getPopupMenu() {
        return mPopupMenu;
    }

    public OnClickCardHeaderPopupMenuListener getPopupMenuListener() {
        return mPopupMenuListener;
    }

    public void setPopupMenuPrepareListener(OnPrepareCardHeaderPopupMenuListener listener) {
        mPopupMenuPrepareListener = listener;
    }

    public OnPrepareCardHeaderPopupMenuListener getPopupMenuPrepareListener() {
        return mPopupMenuPrepareListener;
    }
}
