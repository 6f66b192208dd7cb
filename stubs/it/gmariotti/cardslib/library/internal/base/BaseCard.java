// Stand-in for cardslib's BaseCard (it.gmariotti.cardslib): the context and id every card has.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

public abstract class BaseCard {
    protected Context mContext;
    protected String mId;

    protected BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
