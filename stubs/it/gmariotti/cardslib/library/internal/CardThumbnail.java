// Stand-in for cardslib's CardThumbnail (it.gmariotti.cardslib): a card's image, from a
// drawable resource or from a CustomSource that makes the bitmap (cached by its tag).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.graphics.Bitmap;

public class CardThumbnail {
    protected int mDrawableResource;
    protected CustomSource mCustomSource;

    public interface CustomSource {
        /** Cache key of the bitmap. */
        String getTag();

        Bitmap getBitmap();
    }

    /** context is not needed by this stand-in. */
    public CardThumbnail(Context context) {
    }

    public void setDrawableResource(int drawableResource) {
        mDrawableResource = drawableResource;
    }

    public int getDrawableResource() {
        return mDrawableResource;
    }

    public void setCustomSource(CustomSource customSource) {
        mCustomSource = customSource;
    }

    public CustomSource getCustomSource() {
        return mCustomSource;
    }
}
