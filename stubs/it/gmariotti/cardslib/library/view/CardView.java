// Stand-in for cardslib's card view (it.gmariotti.cardslib): the view the card adapters show
// for one Card. Built in code: a header row (title and overflow menu button) above a body row
// (thumbnail and the card's inflated inner layout). A horizontal swipe removes a swipeable card.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class CardView extends LinearLayout {
    private static final LruCache<String, Bitmap> thumbnailCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    private final LinearLayout header;
    private final TextView title;
    private final ImageButton overflow;
    private final ImageView thumbnail;
    private final FrameLayout inner;
    private int innerLayout;
    private View innerView;
    private Card card;
    private Runnable onSwiped;
    private float downX;

    public CardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(Color.WHITE);

        header = new LinearLayout(context);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        overflow = new ImageButton(context);
        overflow.setImageResource(android.R.drawable.ic_menu_more);
        overflow.setBackgroundColor(Color.TRANSPARENT);
        header.addView(overflow, new LayoutParams(dp(40), dp(40)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(context);
        thumbnail = new ImageView(context);
        thumbnail.setAdjustViewBounds(true);
        thumbnail.setMaxWidth(dp(96));
        thumbnail.setMaxHeight(dp(96));
        LayoutParams thumbParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        thumbParams.rightMargin = pad;
        body.addView(thumbnail, thumbParams);
        inner = new FrameLayout(context);
        body.addView(inner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Card getCard() {
        return card;
    }

    /**
     * Shows the card: header title and menu, thumbnail, inner layout (inflated when it differs
     * from the one shown) set up by the card, and its click listener. onSwiped runs when a
     * swipeable card is swiped away (null: the card is not swiped).
     */
    public void setCard(final Card card, Runnable onSwiped) {
        this.card = card;
        this.onSwiped = onSwiped;

        final CardHeader cardHeader = card.getCardHeader();
        header.setVisibility(cardHeader == null ? GONE : VISIBLE);
        if (cardHeader != null) {
            title.setText(cardHeader.getTitle());
            overflow.setVisibility(cardHeader.getPopupMenu() != 0 ? VISIBLE : GONE);
            overflow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(card, cardHeader, v);
                }
            });
        }

        CardThumbnail cardThumbnail = card.getCardThumbnail();
        thumbnail.setVisibility(cardThumbnail == null ? GONE : VISIBLE);
        if (cardThumbnail != null) {
            CardThumbnail.CustomSource source = cardThumbnail.getCustomSource();
            if (source != null) {
                String tag = source.getTag();
                Bitmap bitmap = tag == null ? null : thumbnailCache.get(tag);
                if (bitmap == null) {
                    // The bitmap is made on the UI thread while binding; cardslib's thumbnail view
                    // instead loads custom-source bitmaps in a background task and sets the image
                    // when that task finishes.
                    bitmap = source.getBitmap();
                    if (bitmap != null && tag != null) thumbnailCache.put(tag, bitmap);
                }
                thumbnail.setImageBitmap(bitmap);
            } else {
                thumbnail.setImageResource(cardThumbnail.getDrawableResource());
            }
        }

        if (innerView == null || innerLayout != card.getInnerLayout()) {
            inner.removeAllViews();
            innerLayout = card.getInnerLayout();
            innerView = LayoutInflater.from(getContext()).inflate(innerLayout, inner, false);
            inner.addView(innerView);
        }
        card.setupInnerViewElements(inner, innerView);

        final Card.OnCardClickListener listener = card.getOnClickListener();
        if (listener != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(card, v);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    private void showPopupMenu(final Card card, CardHeader cardHeader, View anchor) {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        popup.getMenuInflater().inflate(cardHeader.getPopupMenu(), popup.getMenu());
        final CardHeader.OnClickCardHeaderPopupMenuListener listener = cardHeader.getPopupMenuListener();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null) listener.onMenuItemClick(card, item);
                return true;
            }
        });
        CardHeader.OnPrepareCardHeaderPopupMenuListener prepare = cardHeader.getPopupMenuPrepareListener();
        if (prepare == null || prepare.onPreparePopupMenu(card, popup)) popup.show();
    }

    /** A horizontal drag wider than a third of the card (at least the touch slop) swipes it away. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (card != null && card.isSwipeable() && onSwiped != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                super.dispatchTouchEvent(event);
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A swipe is judged only when the finger lifts, and the card is removed at once
                // with no slide-out animation; in cardslib the list's swipe-dismiss touch listener
                // follows the drag and animates the card away.
                if (Math.abs(event.getX() - downX) > Math.max(getWidth() / 3, slop)) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    onSwiped.run();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
